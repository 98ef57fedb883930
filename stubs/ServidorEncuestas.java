// Stand-in for the survey server: used by the tests, also runnable alone (java stubs.ServidorEncuestas PORT [datos.json]).
package stubs;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.*;
import org.json.*;

import static java.nio.charset.StandardCharsets.UTF_8;

// org.json: Android's (checked JSONException) in tests, or org.json:json when run alone.
public class ServidorEncuestas {
    private static final String INACTIVA = "Compte désactivé. Contactez votre superviseur.";
    private static final Set<String> RUTAS = Set.of("POST /api/logout", "GET /api/yo",
            "GET /api/cuestionarios/activo", "POST /api/encuestas");

    // Error answer: HTTP code, key, French message.
    private static class Fallo extends RuntimeException {
        final int codigo; final String clave;
        Fallo(int codigo, String clave, String mensaje) { super(mensaje); this.codigo = codigo; this.clave = clave; }
    }

    private final int puerto;
    private final JSONArray cuentas, cuestionarios;
    private final Map<String, JSONObject> tokens = new HashMap<>(); // token -> account
    private final Map<String, JSONObject> recibidas = new LinkedHashMap<>();
    private final Map<String, String> fechas = new HashMap<>(); // uuid -> sincronizada_at
    private final List<Integer> lotes = new ArrayList<>();
    private HttpServer srv;

    public ServidorEncuestas(int puerto) { this(puerto, Path.of("stubs", "datos.json")); }

    public ServidorEncuestas(int puerto, Path datos) {
        this.puerto = puerto;
        try {
            JSONObject d = new JSONObject(Files.readString(datos));
            cuentas = d.getJSONArray("cuentas");
            cuestionarios = d.getJSONArray("cuestionarios");
        } catch (IOException | JSONException e) { throw new IllegalStateException("datos: " + datos, e); }
    }

    public void iniciar() {
        try { srv = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0); }
        catch (IOException e) { throw new UncheckedIOException(e); }
        srv.createContext("/", this::atender);
        srv.start(); // default executor: one dispatcher thread
    }

    public void detener() { if (srv != null) srv.stop(0); }

    public String url() { return "http://127.0.0.1:" + srv.getAddress().getPort(); }

    public synchronized void desactivar(String correo) {
        try {
            for (JSONObject c : lista(cuentas)) if (c.getString("correo").equalsIgnoreCase(correo)) c.put("activo", false);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    public synchronized Map<String, JSONObject> recibidas() { return new LinkedHashMap<>(recibidas); }

    public synchronized List<Integer> lotes() { return new ArrayList<>(lotes); }

    public synchronized int sesiones() { return tokens.size(); }

    private synchronized void atender(HttpExchange ex) throws IOException {
        int codigo = 200;
        JSONObject r;
        try { r = procesar(ex); }
        catch (Fallo f) { codigo = f.codigo; r = error(f.clave, f.getMessage()); }
        catch (JSONException e) { codigo = 400; r = error("peticion", "Requête invalide."); }
        byte[] b = r.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(codigo, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    private JSONObject procesar(HttpExchange ex) throws IOException, JSONException {
        String ruta = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        String cuerpo = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        JSONObject in = new JSONObject(cuerpo.isBlank() ? "{}" : cuerpo);
        if (ruta.equals("POST /api/login")) return login(in);
        if (!RUTAS.contains(ruta)) throw new Fallo(404, "no_encontrado", "Ressource introuvable.");

        String auth = Objects.toString(ex.getRequestHeaders().getFirst("Authorization"), "");
        String token = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        JSONObject cuenta = tokens.get(token);
        if (cuenta == null) throw new Fallo(401, "token_invalido", "Session expirée.");
        if (!cuenta.optBoolean("activo", true)) throw new Fallo(403, "cuenta_inactiva", INACTIVA);

        switch (ruta) {
            case "POST /api/logout":
                tokens.remove(token);
                return new JSONObject().put("ok", true);
            case "GET /api/yo":
                return new JSONObject().put("usuario", usuario(cuenta));
            case "GET /api/cuestionarios/activo":
                Matcher m = Pattern.compile("(?:^|&)pais=([^&]*)").matcher(Objects.toString(ex.getRequestURI().getQuery(), ""));
                String pais = m.find() ? m.group(1) : "";
                for (JSONObject q : lista(cuestionarios))
                    if (q.optBoolean("activo") && q.optString("pais").equals(pais)) return q;
                throw new Fallo(404, "sin_cuestionario", "Aucun questionnaire actif.");
            default:
                return encuestas(in.getJSONArray("encuestas"));
        }
    }

    private JSONObject login(JSONObject in) throws JSONException {
        for (JSONObject c : lista(cuentas)) {
            if (!c.getString("correo").equalsIgnoreCase(in.optString("correo").trim())
                    || !c.getString("contrasena").equals(in.optString("contrasena"))) continue;
            if (!c.optBoolean("activo", true)) throw new Fallo(403, "cuenta_inactiva", INACTIVA);
            String token = UUID.randomUUID().toString();
            tokens.put(token, c);
            return new JSONObject().put("token", token).put("usuario", usuario(c));
        }
        throw new Fallo(401, "credenciales", "E-mail ou mot de passe incorrect.");
    }

    private JSONObject encuestas(JSONArray lote) throws JSONException {
        lotes.add(lote.length());
        JSONArray res = new JSONArray();
        for (JSONObject e : lista(lote)) {
            String uuid = e.optString("uuid");
            JSONArray resp = e.optJSONArray("respuestas");
            JSONObject r = new JSONObject().put("uuid", uuid);
            if (fechas.containsKey(uuid)) r.put("estado", "duplicada").put("sincronizada_at", fechas.get(uuid));
            else if (lista(cuestionarios).stream().noneMatch(q -> q.optString("id").equals(e.optString("cuestionario_id"))))
                r.put("estado", "error").put("mensaje", "Questionnaire inconnu.");
            else if (resp == null || resp.length() == 0) r.put("estado", "error").put("mensaje", "Aucune réponse.");
            else {
                String ahora = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
                recibidas.put(uuid, e);
                fechas.put(uuid, ahora);
                r.put("estado", "creada").put("sincronizada_at", ahora);
            }
            res.put(r);
        }
        return new JSONObject().put("resultados", res);
    }

    private static JSONObject usuario(JSONObject c) throws JSONException {
        JSONObject u = new JSONObject();
        for (String k : new String[] {"id", "nombre", "correo", "rol", "pais"}) u.put(k, c.isNull(k) ? JSONObject.NULL : c.get(k));
        return u;
    }

    private static JSONObject error(String clave, String mensaje) {
        return new JSONObject(Map.of("error", clave, "mensaje", mensaje));
    }

    private static List<JSONObject> lista(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    public static void main(String[] a) {
        ServidorEncuestas s = a.length > 1 ? new ServidorEncuestas(Integer.parseInt(a[0]), Path.of(a[1]))
                : new ServidorEncuestas(Integer.parseInt(a[0]));
        s.iniciar();
        System.out.println(s.url());
    }
}
