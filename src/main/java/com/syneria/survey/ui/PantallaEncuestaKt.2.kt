/*
 * Renders one survey question: its text, then an input chosen by the question's kind, which is an
 * index preview, a single-choice list or a multiple-choice list. The current answer is read from
 * the session through valorElegido, keyed by the question code. Every tap is passed out through a
 * callback and never stored here, so the marks on screen change only after the caller updates the
 * session and recomposition runs. Both list kinds draw their rows with the private selectable row
 * at the end of the file.
 */
package com.syneria.survey.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syneria.survey.data.Opcion

/** Entrada de una pregunta: la opción única despacha su código, la múltiple conmuta el código
 *  en el conjunto elegido (un conjunto vacío se informa como null) y el índice despacha su valor. */
@Composable
fun EntradaPregunta(
    sesion: SesionUi,
    pregunta: Pregunta,
    onSelect: (String) -> Unit,
    onMulti: (Set<String>?) -> Unit,
    onIndex: (Int) -> Unit,
) {
    Text(
        pregunta.texto,
        fontSize = 26.sp,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(16.dp))
    when (pregunta) {
        is PreguntaIndice -> IndicePreview(pregunta, sesion.indiceSeleccionado) { onIndex(it) }
        is PreguntaSimple -> {
            // A missing value, or one that is not a String, gives null, so no row shows as chosen.
            val elegida = sesion.valorElegido(pregunta.codigo) as? String
            // The options scroll inside their own column. rememberScrollState keeps the scroll
            // position across recompositions.
            Column(Modifier.verticalScroll(rememberScrollState()).fillMaxWidth()) {
                pregunta.opciones.forEach { op ->
                    Opcion(elegida == op.codigo, op.etiqueta, redonda = true) {
                        onSelect(op.codigo)
                    }
                }
            }
        }
        is PreguntaMultiple -> {
            // A value that is not a Set gives the empty set, and elements that are not Strings are
            // dropped, so a stored {"a", 3} shows only "a" as marked.
            val elegidas = (sesion.valorElegido(pregunta.codigo) as? Set<*>)
                ?.filterIsInstance<String>()?.toSet() ?: emptySet()
            Column(Modifier.verticalScroll(rememberScrollState()).fillMaxWidth()) {
                pregunta.opciones.forEach { op ->
                    val marcada = op.codigo in elegidas
                    Opcion(marcada, op.etiqueta, redonda = false) {
                        // The new set is built from the snapshot read during composition. With
                        // {"a","b"} chosen, tapping "b" sends {"a"}, and tapping "c" sends
                        // {"a","b","c"}.
                        val nuevas = if (marcada) elegidas - op.codigo else elegidas + op.codigo
                        onMulti(nuevas.takeIf { it.isNotEmpty() })
                    }
                }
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
