package com.syneria.survey.ui

import androidx.compose.ui.graphics.Color

/** The app's colours: blue brand, green for sent, amber for pending, red for errors. */
object Colores {
    val primario = Color(0xFF1D4ED8)
    val secundario = Color(0xFF0EA5E9)
    val primarioSuave = Color(0xFFE0E9FF)
    val fondo = Color(0xFFF5F7FB)
    val borde = Color(0xFFD0D7E2)
    val textoSuave = Color(0xFF64748B)
    val exito = Color(0xFF15803D)
    val exitoFondo = Color(0xFFDCFCE7)
    val aviso = Color(0xFFB45309)
    val avisoFondo = Color(0xFFFEF3C7)
    val error = Color(0xFFDC2626)
    val errorFondo = Color(0xFFFEE2E2)
}
