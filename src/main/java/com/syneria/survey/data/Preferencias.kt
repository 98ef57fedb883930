package com.syneria.survey.data

import android.content.Context
import com.syneria.survey.BuildConfig
import org.json.JSONObject

/** Last location fix saved on the tablet, with the time it was taken. */
data class UbicacionGuardada(val latitud: Double, val longitud: Double, val precision: Float, val tiempo: Long)

/** Session and settings kept in SharedPreferences. */
class Preferencias(ctx: Context) {
    private val sp = ctx.getSharedPreferences("survey", Context.MODE_PRIVATE)

    var servidor: String
        get() = sp.getString("servidor", null) ?: BuildConfig.SERVIDOR_DEFECTO
        set(v) = sp.edit().putString("servidor", v).apply()

    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    var ultimaSincronizacion: Long
        get() = sp.getLong("ultima_sync", 0L)
        set(v) = sp.edit().putLong("ultima_sync", v).apply()

    fun usuario(): Usuario? = sp.getString("usuario", null)?.let { Usuario.desdeJson(JSONObject(it)) }

    fun guardarUsuario(u: Usuario) = sp.edit().putString("usuario", u.aJson().toString()).apply()

    fun cuestionario(): Cuestionario? = sp.getString("cuestionario", null)?.let { Cuestionario.desdeJson(JSONObject(it)) }

    fun guardarCuestionarioJson(json: String?) = sp.edit().putString("cuestionario", json).apply()

    fun guardarUltimaUbicacion(latitud: Double, longitud: Double, precision: Float) = sp.edit()
        .putString("ubicacion", "$latitud;$longitud;$precision;${System.currentTimeMillis()}").apply()

    fun ultimaUbicacion(): UbicacionGuardada? = sp.getString("ubicacion", null)?.split(';')?.let {
        UbicacionGuardada(it[0].toDouble(), it[1].toDouble(), it[2].toFloat(), it[3].toLong())
    }

    /** Clears the local session; the server setting and the last location stay. */
    fun cerrarSesion() = sp.edit().remove("token").remove("usuario").remove("cuestionario").remove("ultima_sync").apply()
}
