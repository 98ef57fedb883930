/*
 * Launch tests for MainActivity: with no stored session the login screen shows and its connect
 * button stays disabled until both text fields hold input, and with a session saved by
 * sesionGuardada the home screen opens instead.
 */
package com.syneria.survey

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class ArranqueTest : PruebaApp() {

    @Test fun sinUsuarioAbreElLoginConElBotonApagadoHastaLlenarLosCampos() {
        abrir()
        compose.onNodeWithContentDescription("logo").assertIsDisplayed()
        compose.onNodeWithText("Enquêtes de terrain · France").assertIsDisplayed()
        compose.onNodeWithText("Mot de passe").assertIsDisplayed()
        compose.onNodeWithText("Se connecter").assertIsNotEnabled()
        // Fields are taken by index among nodes that accept text, first the e-mail and then the
        // password; one filled field alone must not enable the button.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("claire@enquete.test")
        compose.onNodeWithText("Se connecter").assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("secret1")
        compose.onNodeWithText("Se connecter").assertIsEnabled()
    }

    @Test fun conUsuarioGuardadoAbreElInicio() {
        sesionGuardada()
        abrir()
        compose.onNodeWithText("Claire Martin").assertIsDisplayed()
        compose.onNodeWithText("Nouvelle enquête").assertIsDisplayed()
    }
}
