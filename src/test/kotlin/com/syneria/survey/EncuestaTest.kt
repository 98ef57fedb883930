/*
 * Drives whole surveys through the UI against the local test server, checking the saved record and
 * the payload the server received. empezar opens a survey, fixes a GPS position, gives consent and
 * waits for question 1 of 10. datosPersonales answers the five closing questions and leaves the
 * last one open, so each test chooses how saving ends.
 */
package com.syneria.survey

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.syneria.survey.data.BaseLocal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EncuestaTest : PruebaApp() {

    private fun elegir(texto: String) = compose.onNodeWithText(texto).performClick()
    /**
     * Always types into the first text field on screen, so it is only used on questions that show
     * a single input.
     */
    private fun escribir(texto: String) = compose.onAllNodes(hasSetTextAction())[0].performTextInput(texto)
    private fun siguiente() = tocar("Suivant")

    /** Home → new survey → consent with a GPS fix → first question. */
    private fun empezar() {
        sesionGuardada()
        abrir()
        tocar("Nouvelle enquête")
        esperar("Consentement")
        fijarPosicion(45.76, 4.83)
        esperar("Position obtenue")
        tocar("Consentement")
        tocar("Commencer")
        esperar("1 / 10")
    }

    /** From Q18 to the last question, which is left open. */
    private fun datosPersonales() {
        elegir("25-34 ans"); siguiente()
        elegir("Femme"); siguiente()
        escribir("Lyon"); siguiente()
        escribir("Auvergne-Rhône-Alpes"); siguiente()
        elegir("Urbaine")
    }

    @Test fun unaEncuestaCompletaSeGuardaYLlegaAlServidor() {
        empezar()
        // Next with nothing chosen keeps the survey on question 1 and shows the mandatory notice.
        siguiente()
        esperar("Cette question est obligatoire.")
        // Answering no skips the second question, so the counter reads 3 / 10: it shows the
        // question's position, not how many were visited; going back then returns to question 1.
        elegir("Non"); siguiente()
        esperar("Satisfaction envers votre quartier")
        compose.onNodeWithText("3 / 10").assertExists()
        tocar("Retour")
        esperar("Avez-vous voté")
        elegir("Oui"); siguiente()
        elegir("Emploi"); elegir("Santé"); siguiente()
        elegir("7"); siguiente()
        escribir("4"); siguiente()
        escribir("RAS"); siguiente()
        datosPersonales()
        tocar("Enregistrer les réponses")
        esperar("Enregistrée et envoyée au serveur.")

        val r = servidor.recibidas().values.single()
        val respuestas = (0 until r.getJSONArray("respuestas").length()).map { r.getJSONArray("respuestas").getJSONObject(it).toString() }
        // Eleven entries: Q1, both chosen options of Q2, Q3, Q4, Q5 and the five closing answers.
        assertEquals(11, respuestas.size)
        assertTrue(respuestas.containsAll(listOf("""{"codigo":"Q1","opcion":"1"}""", """{"codigo":"Q2","opcion":"1"}""",
            """{"codigo":"Q2","opcion":"2"}""", """{"codigo":"Q3","numero":7}""", """{"codigo":"Q4","numero":4}""",
            """{"codigo":"Q5","texto":"RAS"}""", """{"codigo":"Q25_1","texto":"Lyon"}""")))
        // The French labels chosen on screen are sent as other stored values, for example 25-34
        // ans as 25-34 and Femme as Mujer.
        assertEquals("25-34", r.getString("edad_rango"))
        assertEquals("Mujer", r.getString("sexo"))
        assertEquals("Lyon", r.getString("ciudad"))
        assertEquals("Auvergne-Rhône-Alpes", r.getString("region"))
        assertEquals("urbana", r.getString("clasificacion_urbana"))
        assertEquals(45.76, r.getDouble("latitud"), 1e-9)
        assertEquals(4.83, r.getDouble("longitud"), 1e-9)
        assertTrue(r.getInt("duracion_seg") >= 0)
        assertTrue(r.getString("tablet_id").isNotBlank())
        assertEquals("1.1.0-fr", r.getString("app_version"))
        assertEquals("enviada", BaseLocal(ctx).todas("u1").single().estadoEnvio)
        compose.onNode(hasText("Nouvelle enquête") and hasClickAction()).performClick()
        esperar("Consentement")
    }

    @Test fun conElServidorCaidoQuedaGuardadaEnLaTabletaYPendiente() {
        empezar()
        // The questionnaire was already fetched in sesionGuardada, so the survey still runs with
        // the server stopped, and only saving finds it unreachable.
        servidor.detener()
        elegir("Non"); siguiente()
        // After the 5, two more nexts pass Q4 and Q5 unanswered, showing they are optional.
        elegir("5"); siguiente(); siguiente(); siguiente()
        datosPersonales()
        tocar("Enregistrer les réponses")
        esperar("Enregistrée sur la tablette")
        assertEquals(1, BaseLocal(ctx).contarPorEnviar("u1"))
    }

    @Test fun laFlechaSaleDirectoAntesDeLaPrimeraPreguntaYPreguntaDespues() {
        sesionGuardada()
        abrir()
        tocar("Nouvelle enquête")
        esperar("Consentement")
        // Before the survey starts the exit arrow leaves at once, with no confirmation and no
        // consent screen left behind.
        compose.onNodeWithContentDescription("Salir").performClick()
        esperar("Total du jour")
        compose.onNodeWithText("Consentement", substring = true).assertDoesNotExist()

        tocar("Nouvelle enquête")
        fijarPosicion(45.76, 4.83)
        tocar("Consentement")
        tocar("Commencer")
        compose.onNodeWithContentDescription("Salir").performClick()
        esperar("Quitter l'enquête ?")
        elegir("Quitter")
        esperar("Total du jour")
    }

    @Test fun conElGpsApagadoElUltimoPasoNoRegistra() {
        empezar()
        elegir("Non"); siguiente()
        elegir("5"); siguiente(); siguiente(); siguiente()
        datosPersonales()
        // GPS is turned off on the last question, and saving is then refused with nothing written
        // locally.
        gps(false)
        esperar("GPS requis")
        tocar("Enregistrer les réponses")
        esperar("Activez le GPS pour enregistrer l'enquête.")
        assertEquals(0, BaseLocal(ctx).todas("u1").size)
    }
}
