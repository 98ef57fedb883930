/*
 * Covers login, sync and logout against the local test server. Logins are typed into the login
 * screen; the other tests start from a stored session and act through the home screen's sync and
 * logout buttons. They then check local preferences, the local database and the server's counts of
 * open sessions and received batches.
 */
package com.syneria.survey

import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.syneria.survey.data.BaseLocal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SesionTest : PruebaApp() {

    /**
     * Minimal payload with one answer for questionnaire fr-2026, which the server accepts.
     */
    private fun valida(uuid: String) =
        """{"uuid":"$uuid","cuestionario_id":"fr-2026","respuestas":[{"codigo":"Q1","opcion":"1"}]}"""

    @Test fun elLoginAbreElInicioYGuardaLaSesionYElCuestionario() {
        entrar("claire@enquete.test", "secret1")
        esperar("Claire Martin")
        assertEquals("u1", prefs.usuario()?.id)
        assertEquals("fr-2026", prefs.cuestionario()?.id)
        assertEquals(1, servidor.sesiones())
    }

    @Test fun cadaRechazoMuestraSuMensajeYNoGuardaSesion() {
        abrir()
        for ((correo, clave, mensaje) in listOf(
            Triple("claire@enquete.test", "mauvais", "E-mail ou mot de passe incorrect."),
            Triple("sophie@enquete.test", "secret5", "réservée aux enquêteurs"),
            Triple("sam@enquete.test", "secret4", "n'a pas de pays"),
            Triple("lucia@enquete.test", "secret3", "n'appartient pas au pays"),
        )) {
            compose.onAllNodes(hasSetTextAction())[0].apply { performTextClearance(); performTextInput(correo) }
            compose.onAllNodes(hasSetTextAction())[1].apply { performTextClearance(); performTextInput(clave) }
            tocar("Se connecter")
            esperar(mensaje)
            // After each rejection nothing is stored locally and no session is left open on the
            // server.
            assertNull(prefs.token)
            assertNull(prefs.usuario())
            assertEquals(0, servidor.sesiones())
        }
    }

    @Test fun laSincronizacionEnviaEnLotesDe50YMarcaCadaEncuesta() {
        val inicio = System.currentTimeMillis() - 3_600_000
        // Sixty valid surveys plus one with no answers: 61 records, uploaded as a batch of 50 and
        // one of 11.
        sesionGuardada((1..60).map { encuesta("e$it", inicio + it, payload = valida("e$it")) } +
            encuesta("vacia", inicio, payload = """{"uuid":"vacia","cuestionario_id":"fr-2026","respuestas":[]}"""))
        abrir()
        compose.onNodeWithContentDescription("Synchroniser").performClick()
        esperar("Synchronisation : 60 envoyée(s), 1 en erreur.")
        assertEquals(listOf(50, 11), servidor.lotes())
        val base = BaseLocal(ctx)
        // Only the empty survey stays waiting, holding the server's error message.
        assertEquals(listOf("vacia"), base.porEnviar("u1").map { it.uuid })
        assertEquals("Aucune réponse.", base.porEnviar("u1")[0].mensaje)

        // The same survey sent again comes back "duplicada" and still counts as sent.
        base.guardar(base.todas("u1").first { it.uuid == "e7" }.copy(estadoEnvio = "pendiente"))
        compose.onNodeWithContentDescription("Synchroniser").performClick()
        esperar("Synchronisation : 1 envoyée(s), 1 en erreur.")
        assertEquals("enviada", base.todas("u1").first { it.uuid == "e7" }.estadoEnvio)
    }

    @Test fun unTokenDesconocidoDaSesionExpirada() {
        sesionGuardada()
        // A token the server never issued is answered with 401 and shown as an expired session.
        prefs.token = "desconocido"
        abrir()
        compose.onNodeWithContentDescription("Synchroniser").performClick()
        esperar("Session expirée")
    }

    @Test fun unaCuentaDesactivadaCierraLaSesionLocalYAvisaEnElLogin() {
        sesionGuardada()
        // With the account inactive every authenticated request gets 403; the app then drops the
        // stored user and shows login.
        servidor.desactivar("claire@enquete.test")
        abrir()
        compose.onNodeWithContentDescription("Synchroniser").performClick()
        esperar("Compte désactivé")
        compose.onNodeWithText("Se connecter").assertExists()
        assertNull(prefs.usuario())
    }

    @Test fun conElGpsApagadoSeAbreElDialogoYNoSeEnviaNada() {
        sesionGuardada(listOf(encuesta("p1", System.currentTimeMillis(), payload = valida("p1"))))
        gps(false)
        abrir()
        compose.onNodeWithContentDescription("Synchroniser").performClick()
        tocar("Activer le GPS")
        // The dialog button opens the system location settings, and no batch reaches the server.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(ctx).nextStartedActivity.action)
        assertEquals(emptyList<Int>(), servidor.lotes())
    }

    @Test fun salirConPendientesPreguntaYCierraLaSesionDelServidor() {
        sesionGuardada(listOf(encuesta("p1", System.currentTimeMillis(), payload = valida("p1"))))
        abrir()
        compose.onNodeWithContentDescription("Se déconnecter").performClick()
        // The warning counts the one pending survey before logging out.
        esperar("1 enquête(s) ne sont pas encore envoyées")
        tocar("Quitter")
        esperar("Se connecter")
        assertNull(prefs.token)
        // The server session may close after the login screen appears, so the count is awaited
        // rather than asserted.
        compose.waitUntil(10_000) { servidor.sesiones() == 0 }
    }
}
