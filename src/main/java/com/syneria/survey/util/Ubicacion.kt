package com.syneria.survey.util

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.syneria.survey.data.UbicacionGuardada

/** Location of a survey: coordinates, accuracy in metres, age in seconds and where it came from. */
data class Geo(val latitud: Double, val longitud: Double, val precision: Double, val edadSeg: Long, val fuente: String)

/** GPS access through the system's LocationManager. */
object Ubicacion {

    private fun gestor(ctx: Context) = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun gpsEncendido(ctx: Context): Boolean = gestor(ctx).isProviderEnabled(LocationManager.GPS_PROVIDER)

    /** Listens to GPS fixes on the main thread; returns the function that stops listening. */
    fun escuchar(ctx: Context, intervaloMs: Long = 2000L, alRecibir: (Location) -> Unit): () -> Unit {
        val lm = gestor(ctx)
        val oyente = LocationListener { alRecibir(it) }
        return try {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervaloMs, 0f, oyente, Looper.getMainLooper())
            val detener: () -> Unit = { lm.removeUpdates(oyente) }
            detener
        } catch (e: SecurityException) {
            {}
        }
    }

    /** The current fix, else the last fix saved on the tablet, else null. */
    @Suppress("UNUSED_PARAMETER")
    fun elegir(ctx: Context, actual: Location?, ultima: UbicacionGuardada?, pais: String?): Geo? = when {
        actual != null -> Geo(actual.latitude, actual.longitude, actual.accuracy.toDouble(), edadMs(actual) / 1000, "gps")
        ultima != null -> Geo(ultima.latitud, ultima.longitud, ultima.precision.toDouble(),
            (System.currentTimeMillis() - ultima.tiempo).coerceAtLeast(0) / 1000, "ultima_conocida")
        else -> null
    }

    fun edadMs(location: Location): Long = (System.currentTimeMillis() - location.time).coerceAtLeast(0)
}
