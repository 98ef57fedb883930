package com.syneria.survey.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.syneria.survey.data.EncuestaLocal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Cuerpo de la pantalla de inicio — la [LazyColumn] con la cabecera (GPS, conexión, progreso,
 * botones) y el histórico del día.
 */
@Composable
internal fun PantallaInicioBody(relleno: PaddingValues, estado: Estado, hechasHoy: Int, enviadasHoy: Int, alNuevaEncuesta: () -> Unit, alcance: CoroutineScope, alHistorial: () -> Unit, gpsOnState: MutableState<Boolean>, conexionState: MutableState<Boolean>, pedirGpsState: MutableState<Boolean>, snack: SnackbarHostState, detalleState: MutableState<EncuestaLocal?>) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(relleno),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (estado.sincronizando) {
            item { TarjetaSyncWizard(progreso = estado.progreso, mensaje = estado.estadoRed) }
        }
        if (!gpsOnState.value) {
            // gpsFalta tells the card whether surveys are already waiting for a location.
            item { TarjetaPermisoGps(gpsFalta = estado.pendienteGps > 0) }
        }
        if (!conexionState.value) {
            item { TarjetaSinConexion() }
        }
        item { TarjetaProgreso(resueltas = hechasHoy, pendientesEnvio = estado.pendientesEnvio, enviadasHoy = enviadasHoy) }
        item { TarjetaBotonPrincipal(pendientesGps = estado.pendienteGps, onClick = alNuevaEncuesta) }
        item {
            TarjetaSincronizar(
                pendientesEnvio = estado.pendientesEnvio,
                sincronizando = estado.sincronizando,
                progreso = estado.progreso,
                estadoRed = estado.estadoRed,
                hayInet = estado.hayInternet,
                alSincronizar = {
                    when {
                        // Checks run in order: any survey still lacking GPS opens the GPS request
                        // first, so nothing is synced while such surveys remain, even when online.
                        estado.pendienteGps > 0 -> pedirGpsState.value = true
                        // showSnackbar suspends until the message is dismissed, so it runs in
                        // alcance rather than blocking the click handler.
                        !conexionState.value -> alcance.launch { snack.showSnackbar("Sin conexión a internet") }
                        else -> Sincronizacion.sincronizarAhora(Wake.app)
                    }
                },
            )
        }
        item {
            TextButton(onClick = alHistorial, modifier = Modifier.fillMaxWidth()) {
                Text("➜ Historial Completo de Encuestas Realizadas")
            }
        }
        item { PantallaInicioBodyLambda5(estado) }
        item { Text("📋 HISTÓRICO DEL DÍA", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall) }
        // With no surveys the items call below adds nothing, so this line is the only content
        // under the heading.
        if (estado.encuestasHoy.isEmpty()) {
            item { Text("Aún no has realizado ninguna encuesta hoy.", style = MaterialTheme.typography.bodySmall, color = androidx.compose.ui.graphics.Color(0xFF666666)) }
        }
        // Each uuid must be unique within encuestasHoy; LazyColumn throws on duplicate keys.
        // Keying by uuid keeps each card's state tied to its survey when the list changes.
        items(estado.encuestasHoy, key = { it.uuid }) { enc ->
            TarjetaEncuestaDelDia(encuesta = enc, alVerDetalle = { detalleState.value = enc })
        }
    }
}
