package com.syneria.survey

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.syneria.survey.ui.Estado
import com.syneria.survey.ui.PantallaEncuesta
import com.syneria.survey.ui.PantallaHistorial
import com.syneria.survey.ui.PantallaInicio
import com.syneria.survey.ui.PantallaLogin
import com.syneria.survey.util.T

/** Start of the app: one Estado, and login or the home screen with the screens it opens. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val estado = Estado(applicationContext)
        setContent {
            MaterialTheme {
                var pantalla by remember { mutableStateOf("inicio") }
                // Without a stored user (never logged in, logged out or account disabled) only login shows.
                if (estado.usuario == null) {
                    PantallaLogin(estado) { pantalla = "inicio" }
                } else when (pantalla) {
                    "historial" -> PantallaHistorial(estado) { pantalla = "inicio" }
                    "encuesta" -> PantallaEncuesta(estado) { pantalla = "inicio" }
                    else -> PantallaInicio(
                        estado,
                        alNuevaEncuesta = {
                            if (estado.cuestionario == null) Toast.makeText(this, T.get("sin_pagina"), Toast.LENGTH_LONG).show()
                            else pantalla = "encuesta"
                        },
                        alHistorial = { pantalla = "historial" },
                        alCerrarSesion = { estado.cerrarSesion() },
                    )
                }
            }
        }
    }
}
