package com.syneria.survey.data

import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Client of the survey server: JSON over HTTP, authenticated with the session token. */
class Api(private val servidor: String, private val token: String?) {

    fun login(correo: String, contrasena: String, dispositivo: String, pais: String): JSONObject =
        llamar("POST", "/api/login", JSONObject().put("correo", correo).put("contrasena", contrasena)
            .put("dispositivo", dispositivo).put("pais", pais))

    /** Ends the server session; its errors are ignored. */
    fun cerrarSesion() {
        try { llamar("POST", "/api/logout", JSONObject()) } catch (_: Exception) { }
    }

    fun yo(): JSONObject = llamar("GET", "/api/yo", null)

    fun cuestionarioActivo(pais: String?): JSONObject =
        llamar("GET", "/api/cuestionarios/activo?pais=" + URLEncoder.encode(pais ?: "", "UTF-8"), null)

    fun enviarEncuestas(encuestas: JSONArray): JSONObject =
        llamar("POST", "/api/encuestas", JSONObject().put("encuestas", encuestas))

    private fun llamar(metodo: String, ruta: String, cuerpo: JSONObject?): JSONObject {
        val con = URL(servidor.trimEnd('/') + ruta).openConnection() as HttpURLConnection
        try {
            con.requestMethod = metodo
            con.connectTimeout = 15_000
            con.readTimeout = 30_000
            con.setRequestProperty("Accept", "application/json")
            token?.let { con.setRequestProperty("Authorization", "Bearer $it") }
            if (cuerpo != null) {
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                con.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
            }
            val codigo = con.responseCode
            val texto = (if (codigo < 400) con.inputStream else con.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            val json = if (texto.isBlank()) JSONObject() else JSONObject(texto)
            if (codigo >= 400) {
                throw ApiException(codigo, json.optString("error").ifBlank { null },
                    json.optString("mensaje").ifBlank { "HTTP $codigo" })
            }
            return json
        } finally {
            con.disconnect()
        }
    }
}
