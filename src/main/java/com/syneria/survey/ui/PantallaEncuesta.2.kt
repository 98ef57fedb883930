/*
 * Draws the consent step of a survey as a scrolling column: an intro banner, a tappable consent
 * card, a location status line, a GPS warning, the tablet label and a continue button. All state
 * arrives as parameters, and user actions only go back out through alCambiar, alActivarGps and
 * onContinuar. The caller therefore owns consent, location-search and GPS state, and the screen
 * changes only when it is recomposed with new values.
 */
package com.syneria.survey.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syneria.survey.util.T
import com.syneria.survey.util.Ubicacion

@Composable
private fun PasoConsentimiento(consentimiento: Boolean, alCambiar: (Boolean) -> Unit, idioma: String,
    buscando: Boolean, location: android.location.Location?, gpsActivo: Boolean, alActivarGps: () -> Unit,
    tableta: String, onContinuar: () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Surface(shape = RoundedCornerShape(18.dp), color = Colores.primario) {
            Text(T.en(idioma,"intro"), Modifier.padding(18.dp),
                color = androidx.compose.ui.graphics.Color.White, fontSize = 16.sp, lineHeight = 23.sp)
        }
        // Tapping anywhere on the card sends the negation of the current consent to alCambiar, so
        // card and checkbox share one path; the fill and border colours follow consentimiento.
        Surface(modifier = Modifier.fillMaxWidth().clickable { alCambiar(!consentimiento) },
            shape = RoundedCornerShape(16.dp), color = if (consentimiento) Colores.primarioSuave else androidx.compose.ui.graphics.Color.White,
            border = androidx.compose.foundation.BorderStroke(1.5.dp, if (consentimiento) Colores.primario else Colores.borde)) {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // The checkbox forwards its new value unchanged and does not hold state of its
                // own, so it stays checked only if the caller passes consentimiento back as true.
                Checkbox(checked = consentimiento, onCheckedChange = alCambiar)
                Spacer(Modifier.width(8.dp))
                Column {
                    Text(T.en(idioma,"consentimiento") + " *", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Text(T.en(idioma,"consentimiento_texto"), color = Colores.textoSuave, fontSize = 14.sp)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While a search runs, the spinner replaces the icon; the icon gets the success tint
            // only when a location is present.
            if (buscando) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            else Icon(Icons.Default.LocationOn, null, Modifier.size(18.dp), tint = if (location != null) Colores.exito else Colores.textoSuave)
            Spacer(Modifier.width(8.dp))
            // The when branches are tried in order, so buscando wins even when an older location
            // exists, and the location text shows only after the search ends.
            val msg = when {
                buscando -> T.get("ubicacion_buscando")
                location != null -> {
                    // The age is divided down to whole minutes, truncating: 150_000 gives 2, so
                    // the text reads "(±12 m, hace 2 min)", while 90_000 gives 1 and only the
                    // accuracy is shown. The accuracy is also truncated, 12.7 becoming 12.
                    val m = Ubicacion.edadMs(location) / 60_000
                    T.get("ubicacion_lista") + " (±${location.accuracy.toInt()} m" + if (m >= 2) ", hace $m ${T.get("min")})" else ")"
                }
                else -> T.get("ubicacion_no")
            }
            Text(msg, color = Colores.textoSuave, fontSize = 13.sp)
        }
        // The warning and its activation button appear only while gpsActivo is false and disappear
        // as soon as the caller reports GPS on.
        if (!gpsActivo) {
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Colores.errorFondo) {
                Column(Modifier.padding(12.dp)) { Text(T.get("gps_requerido"), color = Colores.error, fontWeight = FontWeight.Bold)
                    Text(T.get("gps_requerido_texto"), color = Colores.error, fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    Button(onClick = alActivarGps, modifier = Modifier.fillMaxWidth()) { Text(T.get("activar_ubicacion")) }
                }
            }
        }
        Text("${T.get("tablet")}: $tableta", color = Colores.textoSuave, fontSize = 12.sp)
        // Continuing needs both consent and active GPS; a found location is not required.
        Button(onClick = onContinuar, enabled = consentimiento && gpsActivo,
            modifier = Modifier.fillMaxWidth().height(56.dp), shape = RoundedCornerShape(16.dp)) {
        }
    }
}
