/*
 * Base class for the Robolectric UI tests. Before each test it starts ServidorEncuestas on
 * loopback, points the app's server setting at it, grants location permissions and turns GPS on;
 * after each it stops the server. Tests then launch MainActivity with abrir and drive it by
 * visible text through esperar and tocar, while sesionGuardada stores a logged-in session and
 * encuesta builds local records with fixed coordinates and timings.
 */
package com.syneria.survey

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syneria.survey.data.BaseLocal
import com.syneria.survey.data.EncuestaLocal
import com.syneria.survey.data.Preferencias
import com.syneria.survey.data.Usuario
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ServidorEncuestas

/** Each test: the server's stand-in on loopback, the app's setting pointed at it, GPS on, MainActivity launched by hand. */
@RunWith(RobolectricTestRunner::class)
abstract class PruebaApp {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var servidor: ServidorEncuestas
    val ctx: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = Preferencias(ctx)
    private val claire = Usuario("u1", "Claire Martin", "claire@enquete.test", "encuestador", "FR")

    @Before fun preparar() {
        // Port 0 lets the system pick a free port; url() reads back the one actually bound.
        servidor = ServidorEncuestas(0).apply { iniciar() }
        prefs.servidor = servidor.url()
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        gps(true)
    }

    @After fun detener() = servidor.detener()

    fun gps(encendido: Boolean) =
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, encendido)

    fun fijarPosicion(lat: Double, lon: Double) = shadowOf(ctx.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 8f; time = System.currentTimeMillis()
        })

    fun abrir(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Polls until some node contains the text, up to 15 s by default; waitUntil throws on timeout,
     * failing the test.
     */
    fun esperar(texto: String, ms: Long = 15_000) =
        compose.waitUntil(ms) { compose.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Substring match that must hit exactly one node, otherwise the click fails.
     */
    fun tocar(texto: String) = compose.onNodeWithText(texto, substring = true).performClick()

    /** Logs in through the login screen as a user would. */
    fun entrar(correo: String, clave: String) {
        abrir()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(correo)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(clave)
        tocar("Se connecter")
    }

    /** Claire's session stored as after a login, with a token of the stand-in and its questionnaire. */
    fun sesionGuardada(encuestas: List<EncuestaLocal> = emptyList()) {
        // Logs in without a token first, then uses the returned token to fetch the FR
        // questionnaire; this also leaves one open session on the server.
        val api = com.syneria.survey.data.Api(servidor.url(), null)
        prefs.token = api.login("claire@enquete.test", "secret1", "test", "FR").getString("token")
        prefs.guardarUsuario(claire)
        prefs.guardarCuestionarioJson(com.syneria.survey.data.Api(servidor.url(), prefs.token).cuestionarioActivo("FR").toString())
        // Records go straight into the local database, bypassing the survey screens.
        encuestas.forEach { BaseLocal(ctx).guardar(it) }
    }

    /**
     * Sent records get a sync time and error records a message; each ends five minutes (300 000
     * ms) after it starts, at fixed coordinates with accuracy 8 and 3 answers.
     */
    fun encuesta(uuid: String, inicio: Long, estado: String = "pendiente", payload: String = "{}") =
        EncuestaLocal(uuid, "u1", "FR", payload, estado, if (estado == "enviada") "2026-12-16T09:30:00Z" else null,
            inicio, inicio + 300_000, 48.85, 2.35, 8.0, if (estado == "error") "Aucune réponse." else null, 3)
}
