/*
 * Checks the home and history screens against six local surveys spread over three days, saved
 * through sesionGuardada before the activity opens. Home shows only today's records and the GPS
 * and network warnings; history shows totals, filters by day and status, and groups cards under
 * per-day headers with counts.
 */
package com.syneria.survey

import android.net.ConnectivityManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syneria.survey.util.Utiles
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class InicioHistorialTest : PruebaApp() {

    private val hoy = Utiles.inicioDelDia()
    /**
     * Measured from today's 00:00, minus 12 h is noon yesterday and minus 60 h is noon three days
     * back (48 h reaches two days back at 00:00, 12 h more goes to noon of the day before).
     */
    private val ayer = hoy - 12 * 3_600_000L
    private val antes = hoy - 60 * 3_600_000L

    /** Today: 2 sent, 1 pending, 1 error; yesterday 1 pending; three days ago 1 sent. */
    private fun datos() = sesionGuardada(listOf(
        encuesta("h1", hoy + 60_000, "enviada"), encuesta("h2", hoy + 120_000, "enviada"),
        encuesta("h3", hoy + 180_000), encuesta("h4", hoy + 240_000, "error"),
        encuesta("a1", ayer), encuesta("v1", antes, "enviada"),
    ))

    private fun resumen(titulo: String, valor: Int) =
        compose.onNode(hasText("$valor") and hasAnySibling(hasText(titulo))).assertExists()

    private fun cabecera(millis: Long) =
        SimpleDateFormat("EEEE dd/MM/yyyy", Locale("fr")).format(Date(millis)).replaceFirstChar { it.uppercase() }

    @Test fun elInicioMuestraLasEncuestasDeHoyYSusAvisos() {
        datos()
        abrir()
        esperar("Claire Martin")
        compose.onNodeWithText("4 / 25").assertExists()
        compose.onNode(hasText("2") and hasAnySibling(hasText("Envoyées")), useUnmergedTree = true).assertExists()
        compose.onNodeWithText("${Utiles.hora(hoy + 60_000)} – ${Utiles.hora(hoy + 360_000)}").assertExists()
        // Each record lasts 300 000 ms, five minutes, and carries 3 answers, so all four of
        // today's cards read the same.
        compose.onAllNodes(hasText("5 min · 3 réponses")).assertCountEquals(4)
        compose.onAllNodes(hasText("48.85000, 2.35000")).assertCountEquals(4)
        compose.onAllNodes(hasText("Synchronisée à ${Utiles.horaDesdeIso("2026-12-16T09:30:00Z")}")).assertCountEquals(2)
        compose.onNodeWithText("En attente").assertExists()
        // The error card opens a dialog with the message stored for the error record.
        compose.onNodeWithText("Erreur").performClick()
        esperar("Aucune réponse.")
        tocar("Fermer")

        gps(false)
        // Removing the active network and the GPS provider makes home show both warnings.
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        esperar("Le GPS est désactivé")
        esperar("Pas de connexion Internet")
    }

    @Test fun elHistorialFiltraPorDiaYEstadoYAgrupaPorDia() {
        datos()
        val escena = abrir()
        compose.onNodeWithContentDescription("Historique").performClick()
        esperar("Hoy")
        compose.onNodeWithText("4 ✓").assertExists()
        // Over all six: h1, h2 and v1 are sent; h3, a1 and the error record h4 count as waiting,
        // so 3 and 3.
        listOf("Total" to 6, "Envoyées" to 3, "En attente" to 3).forEach { (t, n) -> resumen(t, n) }
        listOf("⚠ 1", "⏳ 2", "✓ 3").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText(cabecera(hoy) + " · 4").assertExists()

        val chipAyer = SimpleDateFormat("EEE dd/MM", Locale("fr")).format(Date(ayer))
        // Tapping a day chip keeps only that day: one pending survey from yesterday.
        tocar(chipAyer)
        compose.onNodeWithText(cabecera(ayer) + " · 1").assertExists()
        compose.onNodeWithText(cabecera(hoy), substring = true).assertDoesNotExist()
        listOf("Total" to 1, "Envoyées" to 0, "En attente" to 1).forEach { (t, n) -> resumen(t, n) }
        compose.onAllNodes(hasText("Envoyées"))[1].performClick()
        // Adding the sent filter to yesterday's single pending record leaves an empty list.
        esperar("Aucune enquête.")

        // Tapping the chip again drops the day filter while sent stays selected: h1 and h2 today,
        // v1 three days back.
        tocar(chipAyer)
        compose.onNodeWithText(cabecera(hoy) + " · 2").assertExists()
        compose.onNodeWithText(cabecera(antes) + " · 1").assertExists()
        compose.onNodeWithText(cabecera(ayer), substring = true).assertDoesNotExist()

        compose.onNodeWithContentDescription("Retour").performClick()
        esperar("Total du jour")
        tocar("Voir le détail")
        esperar("Hoy")
        escena.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        esperar("Total du jour")
    }
}
