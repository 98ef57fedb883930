package com.syneria.survey.ui

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.syneria.survey.BuildConfig
import com.syneria.survey.data.Api
import com.syneria.survey.data.ApiException
import com.syneria.survey.data.BaseLocal
import com.syneria.survey.data.Cuestionario
import com.syneria.survey.data.EncuestaLocal
import com.syneria.survey.data.Preferencias
import com.syneria.survey.data.Usuario
import com.syneria.survey.util.T
import com.syneria.survey.util.Ubicacion
import com.syneria.survey.util.Utiles

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Base de todo lo que se pinta en pantalla: el estado vive en composiciones
 * reactivas y las operaciones de red van a un hilo de fondo.
 */
class Estado(private val ctx: Context) {

    /**
     * Must stay above the state properties, which read from prefs while the object is being built.
     */
    val prefs = Preferencias(ctx)
    private val base = BaseLocal(ctx)

    // Estado observable por la interfaz (Compose se redibuja solo cuando cambia).
    var usuario: Usuario? by mutableStateOf(prefs.usuario())
        internal set
    var cuestionario: Cuestionario? by mutableStateOf(prefs.cuestionario())
        internal set
    var encuestasHoy: List<EncuestaLocal> by mutableStateOf(emptyList())
        private set
    var porEnviar: Int by mutableIntStateOf(0)
        private set
    var ultimaSync by mutableLongStateOf(prefs.ultimaSincronizacion)
        internal set
    var sincronizando by mutableStateOf(false)
        internal set
    var avisoLogin by mutableStateOf<String?>(null)

    fun recargar() {
        val u = usuario ?: return
        val inicio = Utiles.inicioDelDia()
        // The window is 24 * 3_600_000 = 86_400_000 ms from the start of today.
        encuestasHoy = base.delDia(u.id, inicio, inicio + 24 * 3_600_000L)
        porEnviar = base.contarPorEnviar(u.id)
    }

    /**
     * Inicia sesión y descarga el cuestionario en un hilo de fondo
     * (`suspend` + `withContext`). Devuelve null si entró, o el motivo del error.
     */
    suspend fun iniciarSesion(servidor: String, correo: String, contrasena: String): String? =
        withContext(Dispatchers.IO) {
            try {
                prefs.servidor = servidor
                val api = Api(servidor, null)
                val resp = api.login(correo.trim(), contrasena, "Tablet ${Utiles.nombreDispositivo()}", paisApk)
                val token = resp.getString("token")
                val u = Usuario.desdeJson(resp.getJSONObject("usuario"))

                // Seguridad: esta app es solo para encuestadores.
                if (u.rol != "encuestador") {
                    // The rejected login already got a token, so that server session is closed.
                    // Nothing has been stored locally yet.
                    Api(servidor, token).cerrarSesion()
                    return@withContext T.get("solo_encuestadores")
                }
                // La cuenta debe tener un país: la app trabaja para ese país.
                if (u.pais.isNullOrBlank()) {
                    Api(servidor, token).cerrarSesion()
                    return@withContext T.get("sin_pais")
                }

                // El usuario debe ser del mismo país que esta app.
                if (paisApk.isNotBlank() && u.pais != paisApk) {
                    Api(servidor, token).cerrarSesion()
                    return@withContext T.get("pais_distinto")
                }

                // Token and user are stored only after all three checks pass.
                prefs.token = token
                prefs.guardarUsuario(u)

                // Descargar el cuestionario desde el primer momento.
                val cuest = try {
                    Api(servidor, token).cuestionarioActivo(u.pais)
                } catch (e: ApiException) {
                    // 404 means there is no active questionnaire, which is stored as null. Any
                    // other error goes to the outer catch.
                    if (e.codigo == 404) null else throw e
                }
                prefs.guardarCuestionarioJson(cuest?.toString())
                prefs.ultimaSincronizacion = System.currentTimeMillis()
                // Los cambios de estado se hacen en el hilo principal.
                withContext(Dispatchers.Main) {
                    usuario = u
                    // Read back from prefs so the in-memory questionnaire matches what was
                    // persisted.
                    cuestionario = if (cuest == null) null else prefs.cuestionario()
                    ultimaSync = prefs.ultimaSincronizacion
                    recargar()
                }
                null
            } catch (e: ApiException) {
                mensajeDe(e)
            } catch (e: Exception) {
                "${T.get("error_red")} (${e.message ?: e.javaClass.simpleName})"
            }
        }

    /**
     * Envía las encuestas pendientes, actualiza el usuario y el cuestionario, y
     * devuelve un mensaje con el resultado (para mostrarlo como aviso).
     */
    suspend fun sincronizar(): String = withContext(Dispatchers.IO) {
        // No user means no message and no sync flag change.
        val u = usuario ?: return@withContext ""
        val token = prefs.token ?: return@withContext T.get("sesion_expirada")

        // Set before the try. The finally block clears it on every path, including the early
        // returns inside the try.
        withContext(Dispatchers.Main) { sincronizando = true }

        var enviadas = 0
        var conError = 0
        var cuest: JSONObject? = null

        try {
            val api = Api(prefs.servidor, token)
            // Las encuestas se envían en lotes de 50.
            for (lote in base.porEnviar(u.id).chunked(50)) {
                val lista = JSONArray().apply { lote.forEach { put(JSONObject(it.payload)) } }
                val resp = api.enviarEncuestas(lista)
                // If "resultados" is missing, nothing is marked, and the lot stays pending for the
                // next sync.
                val resultados = resp.optJSONArray("resultados") ?: JSONArray()

                for (i in 0 until resultados.length()) {
                    val r = resultados.getJSONObject(i)
                    val uuid = r.optString("uuid"); val estado = r.optString("estado")
                    // A duplicate means the server already holds that survey, so it counts as sent
                    // and is not retried.
                    if (estado == "creada" || estado == "duplicada") {
                        base.marcarEnviada(uuid, r.optString("sincronizada_at").ifBlank { Utiles.isoAhora() })
                        enviadas++
                    } else {
                        base.marcarError(uuid, r.optString("mensaje", "Error"))
                        conError++
                    }
                }
            }

            // Actualiza el usuario y el cuestionario.
            val yo = api.yo().getJSONObject("usuario")
            val nuevoUsuario = Usuario.desdeJson(yo)
            prefs.guardarUsuario(nuevoUsuario)
            cuest = try { api.cuestionarioActivo(nuevoUsuario.pais) } catch (e: ApiException) { if (e.codigo == 404) null else throw e }
            prefs.guardarCuestionarioJson(cuest?.toString())
            prefs.ultimaSincronizacion = System.currentTimeMillis()
            withContext(Dispatchers.Main) {
                usuario = nuevoUsuario
                cuestionario = if (cuest == null) null else prefs.cuestionario()
                ultimaSync = prefs.ultimaSincronizacion
                recargar()
            }
            // With no questionnaire, this message replaces the send counts even if surveys were
            // sent.
            if (cuest == null) T.get("sin_pagina") else T.f("resultado_sync", enviadas, conError)
        } catch (e: ApiException) {
            // Cuenta inactiva: se cierra la sesión local y se deja el aviso para el ingreso.
            if (e.clave == "cuenta_inactiva") {
                val aviso = mensajeDe(e)
                withContext(Dispatchers.Main) {
                    prefs.cerrarSesion()
                    usuario = null
                    avisoLogin = aviso
                }
                return@withContext aviso
            }

            if (e.codigo == 401) return@withContext T.get("sesion_expirada")
            return@withContext mensajeDe(e)
        } catch (e: Exception) {
            return@withContext T.get("error_red")
        } finally {
            withContext(Dispatchers.Main) { sincronizando = false }
        }
    }

    // ── Operaciones sobre el dispositivo (llamadas desde la interfaz) ──

    fun guardarEncuesta(e: EncuestaLocal) { base.guardar(e); recargar() }

    fun hayConexion(): Boolean = Utiles.hayConexion(ctx)

    fun historial(): List<EncuestaLocal> = usuario?.let { base.todas(it.id) } ?: emptyList()

    /** Counters of all the user's surveys by sending state. */
    val cErr: Int get() = historial().count { it.estadoEnvio == "error" }
    val cPend: Int get() = historial().count { it.estadoEnvio == ESTADO_PENDIENTE }
    val cEnv: Int get() = historial().count { it.estadoEnvio == "enviada" }

    fun gpsEncendido(): Boolean = Ubicacion.gpsEncendido(ctx)
    fun abrirAjustesGps() = Utiles.abrirAjustesUbicacion(ctx)
    fun idTablet(): String = Utiles.idTablet(ctx)
    fun versionApp(): String = BuildConfig.VERSION_NAME

    /**
     * Property initializers and init blocks run in declaration order, so this value is set before
     * the init block below reads it.
     */
    val paisApk = BuildConfig.PAIS
    /**
     * Runs after every property above is initialized, so base and usuario exist when recargar() is
     * called.
     */
    init {
        // La app trabaja en francés.
        T.setIdioma(BuildConfig.IDIOMA)
        base.borrarNoApp()
        recargar()
    }

    private fun mensajeDe(e: ApiException): String = when (e.codigo) {
        429 -> T.get("demasiados_intentos")
        404 -> T.get("sin_pagina")
        else -> e.message ?: T.get("error_red")
    }

    fun cerrarSesion() {
        // Server and token are read before prefs.cerrarSesion() runs. The remote logout goes on
        // its own thread because this may be called from the UI thread, and its result is ignored.
        prefs.token?.let { tk -> val sv = prefs.servidor; Thread { Api(sv, tk).cerrarSesion() }.start() }
        prefs.cerrarSesion()
        usuario = null; cuestionario = null; encuestasHoy = emptyList(); porEnviar = 0; ultimaSync = 0L
    }

    companion object {
        val ESTADO_PENDIENTE = "pendiente"
    }
}
