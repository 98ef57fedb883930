package com.syneria.survey.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Botón de salida de [PantallaEncuesta]; solo se muestra mientras no hay resultado.
 */
internal class BotonSalirPantalla(
    private val alSalir: () -> Unit,
    private val resultado: MutableState<String?>,
    private val paso: MutableIntState,
    private val confirmarSalida: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading resultado during composition makes the button disappear as soon as a result is
        // set, so this control never offers an exit after that.
        if (resultado.value == null) {
            IconButton(
                onClick = {
                    // Sin paso empezado se sale directamente; si no, se pide confirmación.
                    if (paso.intValue <= -1) {
                        alSalir()
                    } else {
                        // alSalir is not called on this path; only the confirmation flag is
                        // raised.
                        confirmarSalida.value = true
                    }
                },
            ) {
                // AutoMirrored flips the arrow in right-to-left layouts.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Salir")
            }
        }
    }
}
