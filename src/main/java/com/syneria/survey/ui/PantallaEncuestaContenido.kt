/*
 * Draws the lower part of the survey screen: a row showing GPS status and a row with back and next
 * buttons. Every value it changes lives in Compose state holders passed in from outside, and this
 * class only reads and writes them. Going forward pushes the current step onto historial and moves
 * pasoState to the index from siguienteIndice; going back pops that stack. When the next index
 * falls past the question list, the button calls finalizar instead of advancing, and only does so
 * while GPS is on.
 */
package com.syneria.survey.ui

import android.content.Context
import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syneria.survey.data.Cuestionario
import com.syneria.survey.data.Pregunta
import com.syneria.survey.data.Usuario
import com.syneria.survey.util.T
import com.syneria.survey.util.Utiles
import kotlinx.coroutines.CoroutineScope

/**
 * ubicacionValida is a plain Boolean fixed at construction, unlike the State holders, so it only
 * changes when a new instance is built.
 */
internal class PantallaEncuestaContenido(
    private val ubicacionValida: Boolean,
    private val ctx: Context,
    private val gpsEncendidoState: MutableState<Boolean>,
    private val ubicacionState: MutableState<Location?>,
    private val historial: SnapshotStateList<Int>,
    private val preguntas: List<Pregunta>,
    private val pregunta: Pregunta,
    private val estado: Estado,
    private val usuario: Usuario,
    private val uuid: String,
    private val cuestionario: Cuestionario,
    private val idioma: String,
    private val alcance: CoroutineScope,
    private val errorState: MutableState<String?>,
    private val pasoState: MutableIntState,
    private val respuestas: SnapshotStateMap<String, Any>,
    private val guardandoState: MutableState<Boolean>,
    private val inicioMsState: MutableLongState,
    private val resultadoState: MutableState<String?>,
) {

/**
 * Barra de estado del GPS y botones de navegación de la encuesta.
 */
@Composable
operator fun invoke() {
  Column {
    // ── Barra de ubicación: indica el estado del GPS. ──────────────
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon uses the success colour only when GPS is on and the location is valid; any
        // other combination shows the error colour.
        Icon(
            Icons.Default.LocationOn, null, Modifier.size(16.dp),
            tint = if (gpsEncendidoState.value && ubicacionValida) Colores.exito else Colores.error,
        )
        Spacer(Modifier.width(6.dp))
        // Branch order matters, because GPS off wins even if a valid location is still held. For
        // example, a valid fix with accuracy 12.7 shows "±12 m" because toInt truncates, and a
        // null location shows "±0 m".
        val txtUbic = when {
            !gpsEncendidoState.value -> T.get("gps_requerido")
            ubicacionValida ->
                "${T.get("ubicacion_lista")} (±${ubicacionState.value?.accuracy?.toInt() ?: 0} m)"
            else -> T.get("esperando_gps")
        }
        Text(
            txtUbic, Modifier.weight(1f), fontSize = 12.sp,
            color = if (gpsEncendidoState.value && ubicacionValida) Colores.textoSuave else Colores.error,
        )
        // The settings shortcut appears only while GPS is off, which is also the case that blocks
        // finishing the survey.
        if (!gpsEncendidoState.value)
            TextButton(onClick = { Utiles.abrirAjustesUbicacion(ctx) }) {
                Text(T.get("activar"))
            }
    }

    // ── Navegación: atrás con el historial de pasos ────────────────
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The button is disabled when historial is empty, and the onClick check still guards
        // removeAt against an empty list. Clearing errorState first stops a message from an
        // earlier step from showing after going back.
        OutlinedButton(
            onClick = {
                errorState.value = null
                if (historial.isNotEmpty()) pasoState.intValue = historial.removeAt(historial.lastIndex)
            },
            enabled = historial.isNotEmpty(),
            modifier = Modifier.weight(1f).height(54.dp),
            shape = RoundedCornerShape(14.dp),
        ) { Text(T.get("atras")) }
        // This is the same computation the click handler runs, so the label matches what the tap
        // will do. Because it reads pasoState and respuestas during composition, it is recomputed
        // when either changes.
        val ultima = siguienteIndice(preguntas, respuestas, pasoState.intValue) >= preguntas.size
        Button(
            onClick = {
                if (pregunta.obligatoria && !respondida(respuestas, pregunta)) {
                    errorState.value = T.get("obligatoria")
                } else {
                    errorState.value = null
                    // This is recomputed at click time rather than reusing ultima, so the step
                    // taken reflects the answers as they are right now.
                    val sig = siguienteIndice(preguntas, respuestas, pasoState.intValue)
                    // El GPS solo se exige al registrar las respuestas finales.
                    if (sig >= preguntas.size && !gpsEncendidoState.value) {
                        // The screen stays on the current step and only shows the error. Nothing
                        // is saved until GPS is turned on and the button is tapped again.
                        errorState.value = T.get("gps_requerido_texto")
                    } else if (sig >= preguntas.size) {
                        finalizar(
                            preguntas, respuestas, ctx, estado, usuario, uuid, cuestionario,
                            idioma, alcance, guardandoState, ubicacionState, inicioMsState,
                            pasoState, resultadoState,
                        )
                    } else {
                        // The current step is pushed before pasoState changes, so back returns to
                        // the question actually shown. For example, if siguienteIndice gives 5
                        // from step 3, historial receives 3 and back goes to 3, not 4.
                        historial.add(pasoState.intValue)
                        pasoState.intValue = sig
                    }
                }
            },
            modifier = Modifier.weight(1.4f).height(54.dp),
            shape = RoundedCornerShape(14.dp),
        ) {
            Text(
                if (ultima) T.get("registrar_respuestas") else T.get("siguiente"),
                fontWeight = FontWeight.Bold,
            )
        }
    }
  }
}

}
