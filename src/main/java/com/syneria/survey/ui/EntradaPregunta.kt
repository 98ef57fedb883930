/*
 * Renders the answer widget for one survey question, picking it from the question's tipo string.
 * Every edit is reported through the single alCambiar callback. The value type depends on the
 * widget: an option code for single choice, a Set of codes for multiple choice, an Int for the
 * scale grid, an Int or null for the number field, and a String or null for text. The caller must
 * store that value and pass it back as valor on the next composition, because nothing here keeps
 * state of its own.
 */
package com.syneria.survey.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syneria.survey.data.Opcion
import com.syneria.survey.data.Pregunta
import com.syneria.survey.util.T

// Draws the input for a question according to its type: single choice, multiple choice,
// scale, number or free text.
@Composable
internal fun EntradaPregunta(
    pregunta: Pregunta,
    idioma: String,
    valor: Any?,
    alCambiar: (Any?) -> Unit
) {
    // Branches are tried in order, so any tipo not matched by the first three falls through to the
    // text-field branch, including unknown types.
    when {
        pregunta.tipo == "seleccion_unica" -> {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                for (op in pregunta.opciones) {
                    // Selection is an equality check against the option code, so when valor is
                    // null or of another type, no option is highlighted.
                    val elegida = valor == op.codigo
                    Opcion(elegida, op.etiqueta(idioma), redonda = true) { seleccionUnicaAlTocar(alCambiar, op) }
                }
            }
        }
        pregunta.tipo == "seleccion_multiple" -> {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(T.get("varias"), fontSize = 13.sp, color = Colores.textoSuave)
                // When valor is null or not a Set, such as before the first answer, the question
                // is treated as having nothing checked.
                val marcadas = (valor as? Set<String>) ?: emptySet()
                for (op in pregunta.opciones) {
                    val elegida = op.codigo in marcadas
                    // The handler receives elegida and marcadas as they were when this row was
                    // drawn, so it works from the state shown on screen.
                    Opcion(elegida, op.etiqueta(idioma), redonda = false) { seleccionMultipleAlTocar(elegida, marcadas, op, alCambiar) }
                }
            }
        }
        (pregunta.tipo == "escala" || pregunta.tipo == "numero") && pregunta.minimo != null && pregunta.maximo != null && (pregunta.maximo - pregunta.minimo <= 10) -> {
            // The grid is used only when both bounds exist and span at most 10, so at most 11
            // buttons appear; for example, 0..10 gives a row of 6 and a row of 5.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(T.get("escala"), fontSize = 13.sp, color = Colores.textoSuave)
                // Grilla de 6 columnas; los huecos de la última fila se rellenan con espacios.
                for (fila in (pregunta.minimo..pregunta.maximo).toList().chunked(6)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        for (n in fila) {
                            // A cell is highlighted only when valor is an Int equal to n.
                            val elegida = valor == n
                            Box(
                                modifier = Modifier.weight(1f).height(56.dp)
                                    .background(if (elegida) Colores.primario else Color.White, RoundedCornerShape(12.dp))
                                    .clickable { escalaAlTocar(alCambiar, n) },
                                contentAlignment = Alignment.Center
                            ) {
                                // The Box paints the fill while this transparent Surface adds only
                                // the border, both using the same 12dp rounded shape.
                                Surface(Modifier.fillMaxSize(), shape = RoundedCornerShape(12.dp), color = Color.Transparent,
                                    border = BorderStroke(1.5.dp, if (elegida) Colores.primario else Colores.borde)) {
                                    Box(contentAlignment = Alignment.Center) {
                                        Text(n.toString(), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = if (elegida) Color.White else Color(0xFF0F172A))
                                    }
                                }
                            }
                        }
                        // Pads short rows with equal-weight spacers. In the 0..10 example, one
                        // spacer keeps the last five cells the same width as the cells in the full
                        // row above.
                        repeat(6 - fila.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
        else -> {
            // Reached for scale or number questions with a missing bound or a wider span, such as
            // 1..100. Typing "12a3" reports 123, and clearing the field reports null because
            // toIntOrNull fails on an empty string.
            if (pregunta.tipo == "escala" || pregunta.tipo == "numero") {
                // Solo dígitos, como mucho 6.
                OutlinedTextField(
                    value = (valor as? Int)?.toString() ?: "",
                    onValueChange = { t -> alCambiar(t.filter { it.isDigit() }.take(6).toIntOrNull()) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(T.get("numero")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
            } else {
                // Texto libre de hasta 255 caracteres; vacío cuenta como sin respuesta.
                OutlinedTextField(
                    value = (valor as? String) ?: "",
                    onValueChange = { alCambiar(it.take(255).ifEmpty { null }) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    placeholder = { Text(T.get("respuesta")) }
                )
            }
        }
    }
}

/** Fila seleccionable de una respuesta: botón de radio si [redonda], si no casilla de verificación. */
@Composable
private fun Opcion(elegida: Boolean, texto: String, redonda: Boolean, alTocar: () -> Unit) {
    val fondo = if (elegida) Colores.primarioSuave else Color.White
    val forma = RoundedCornerShape(14.dp)
    // Fill and border both follow elegida, so a chosen row stands out by colour as well as by its
    // control.
    val borde = BorderStroke(1.5.dp, if (elegida) Colores.primario else Colores.borde)
    Surface(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(onClick = alTocar),
        shape = forma,
        color = fondo,
        border = borde,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (redonda) {
                RadioButton(selected = elegida, onClick = alTocar)
            } else {
                // The checkbox ignores the new checked value it is given, because the toggled set
                // is computed by the caller's handler.
                Checkbox(checked = elegida, onCheckedChange = { alTocar() })
            }
            Spacer(Modifier.width(6.dp))
            Text(texto, fontSize = 17.sp, fontWeight = if (elegida) FontWeight.SemiBold else FontWeight.Normal)
        }
    }
}

/** Opción única: informa el código de la opción tocada. */
private fun seleccionUnicaAlTocar(alCambiar: (Any?) -> Unit, op: Opcion) = alCambiar(op.codigo)

/** Opción múltiple: conmuta el código en el conjunto; un conjunto vacío se informa como null. */
private fun seleccionMultipleAlTocar(elegida: Boolean, marcadas: Set<String>, op: Opcion, alCambiar: (Any?) -> Unit) =
    alCambiar((if (elegida) marcadas - op.codigo else marcadas + op.codigo).ifEmpty { null })

private fun escalaAlTocar(alCambiar: (Any?) -> Unit, n: Int) = alCambiar(n)
