/*
 * Draws the home screen of the survey app. It shows today's surveys from `estado`, a progress card
 * toward a daily goal, a count of sent surveys, a list of rows with status chips, and a detail
 * dialog for the tapped row. Two effects run alongside the UI. One is a location listener that
 * stores each fix in preferences and is rebuilt whenever `gpsOn` changes. The other is a loop that
 * polls GPS and connectivity every two seconds. Syncing needs GPS on, and logging out with unsent
 * surveys asks for confirmation first.
 */
package com.syneria.survey.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syneria.survey.data.EncuestaLocal
import com.syneria.survey.util.T
import com.syneria.survey.util.Ubicacion
import com.syneria.survey.util.Utiles
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * This is the denominator of the "total / goal" text and of the progress bar. For example, 10
 * surveys give 0.4, and 30 surveys give 1.2, which is clamped to 1.
 */
private const val META_DIARIA = 25

/** Nombre del país en el idioma actual a partir de su código ISO. */
fun nombrePais(codigo: String?): String {
    // Only IT, FR and DE have translations. Any other code, or null, gets an empty map, so the
    // lookup below falls through to the fallback.
    val nombres = when (codigo) {
        "IT" -> mapOf("es" to "Italia", "fr" to "Italie", "it" to "Italia", "de" to "Italien")
        "FR" -> mapOf("es" to "Francia", "fr" to "France", "it" to "Francia", "de" to "Frankreich")
        "DE" -> mapOf("es" to "Alemania", "fr" to "Allemagne", "it" to "Germania", "de" to "Deutschland")
        else -> mapOf()
    }
    // The name is picked by the current `T.idioma`. An unknown code, or a language other than es,
    // fr, it or de, returns the raw code, and a null code returns an empty string.
    return nombres[T.idioma] ?: (codigo ?: "")
}

/** Pantalla principal con el resumen de encuestas del día. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PantallaInicio(
    estado: Estado,
    alNuevaEncuesta: () -> Unit,
    alHistorial: () -> Unit,
    alCerrarSesion: () -> Unit,
) {
    // Without a logged-in user the screen draws nothing and returns before any state is
    // remembered.
    val usuario = estado.usuario ?: return
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // A non-null value opens `DialogoDetalle` for that survey. Closing the dialog resets it to
    // null.
    var seleccionada by remember { mutableStateOf<EncuestaLocal?>(null) }
    var confirmarSalida by remember { mutableStateOf(false) }
    // Both flags are read once on first composition. After that they change only through the
    // polling loop, or through `sincronizar` in the case of `conexion`.
    var conexion by remember { mutableStateOf(estado.hayConexion()) }
    var gpsOn by remember { mutableStateOf(estado.gpsEncendido()) }
    // This is set only by `sincronizar` when GPS is off, and it shows `DialogoGps`.
    var mostrarGps by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Escucha la ubicación y guarda la última conocida; se reinicia al cambiar el estado del GPS.
    DisposableEffect(gpsOn) {
        // `Ubicacion.escuchar` returns a stop function. Each callback overwrites the saved last
        // location with latitude, longitude and accuracy. Because the effect is keyed on `gpsOn`,
        // a flip detected by the poll disposes this listener and registers a new one.
        val detener = Ubicacion.escuchar(context, 60000L) {
            estado.prefs.guardarUltimaUbicacion(it.latitude, it.longitude, it.accuracy)
        }
        // Calling the stop function here keeps the listener from outliving the screen or piling up
        // across restarts.
        onDispose { detener() }
    }

    // Refresca el estado del GPS y de la conexión cada 2 s.
    LaunchedEffect(Unit) {
        // The infinite loop ends only when the composable leaves composition. At that point
        // `LaunchedEffect` cancels the coroutine at its `delay`.
        while (true) {
            gpsOn = estado.gpsEncendido()
            conexion = estado.hayConexion()
            delay(2000L)
        }
    }

    // The permission result is ignored. The callback is empty and nothing reacts to a grant or a
    // denial here.
    val permisos = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    // This runs once when the screen enters composition. It reloads the state, then asks for fine
    // and coarse location together.
    LaunchedEffect(Unit) {
        estado.recargar()
        permisos.launch(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        )
    }

    // Both counts are recomputed on every recomposition. `enviadas` counts only surveys whose
    // status is exactly "enviada", so error and pending surveys count toward `total` but not here.
    val total = estado.encuestasHoy.size
    val enviadas = estado.encuestasHoy.count { it.estadoEnvio == "enviada" }

    /** Lanza la sincronización y muestra el resultado en un snackbar. */
    fun sincronizar() {
        // Precondición GPS: con GPS apagado no se sincroniza nada; se informa y se ofrece abrir Ajustes.
        if (!estado.gpsEncendido()) {
            mostrarGps = true
            return
        }
        // The work runs in the composition-bound scope. `conexion` is refreshed immediately
        // instead of waiting up to two seconds for the poll. A blank message shows no snackbar,
        // and `showSnackbar` suspends until the snackbar is dismissed.
        scope.launch {
            conexion = estado.hayConexion()
            val mensaje = estado.sincronizar()
            if (mensaje.isNotBlank()) snack.showSnackbar(mensaje)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(usuario.nombre, fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = { sincronizar() }) {
                        Icon(Icons.Default.Refresh, T.get("sincronizar"))
                    }
                    IconButton(onClick = alHistorial) {
                        Icon(Icons.AutoMirrored.Filled.List, T.get("historial"))
                    }
                    IconButton(onClick = {
                        // Con encuestas sin enviar se pide confirmación antes de salir.
                        if (estado.porEnviar > 0) confirmarSalida = true else alCerrarSesion()
                    }) {
                        Icon(Icons.AutoMirrored.Filled.ExitToApp, T.get("cerrar_sesion"))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Colores.fondo),
            )
        },
        snackbarHost = { SnackbarHost(snack) },
        containerColor = Colores.fondo,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // This only invokes the navigation callback. It has no GPS or permission check.
            Button(onClick = alNuevaEncuesta, modifier = Modifier.fillMaxWidth().height(56.dp)) {
                Text(T.get("nueva_encuesta"), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                // Passing `peso` makes `Dato` draw a progress bar, so the empty `subtitulo` is
                // never shown.
                Dato(
                    titulo = T.get("total_hoy"), valor = "$total / $META_DIARIA", subtitulo = "",
                    modifier = Modifier.weight(1f), color = Colores.primario, peso = (total.toFloat() / META_DIARIA).coerceIn(0f, 1f),
                )
                // A tap starts a sync and then navigates to history straight away, because the
                // sync runs asynchronously. If GPS is off, `mostrarGps` is set and `alHistorial`
                // is still called.
                Dato(
                    T.get("enviadas"), "$enviadas", T.get("ver_detalle"),
                    Modifier.weight(1f).clickable {
                        sincronizar()
                        alHistorial()
                    },
                    Colores.exito,
                )
            }

            // Avisos informativos de GPS apagado y falta de conexión.
            if (!gpsOn) Aviso(T.get("gps_off"), Colores.avisoFondo, Colores.aviso, Icons.Default.LocationOff)
            // Both banners can show at once. They follow the polled flags, not the result of a
            // sync.
            if (!conexion) Aviso(T.get("sin_conexion"), Colores.errorFondo, Colores.error, Icons.Default.CloudOff)

            Text(T.get("historial"), fontWeight = FontWeight.Bold, fontSize = 15.sp)
            val hoy = estado.encuestasHoy
            if (hoy.isEmpty()) {
                Text(T.get("sin_encuestas_hoy"), color = Colores.textoSuave, fontSize = 13.sp)
            } else {
                // The trailing lambda takes no arguments, so `it` is the survey from `forEach`.
                // Each row therefore stores its own survey.
                hoy.forEach { FilaEncuesta(it) { seleccionada = it } }
            }
        }
    }

    // The dialogs are placed after the `Scaffold` so they overlay the whole screen.
    seleccionada?.let { DialogoDetalle(it) { seleccionada = null } }

    if (mostrarGps) {
        // Both buttons close the dialog first. "Activar" then opens the system GPS settings
        // through `estado`.
        DialogoGps(
            alCerrar = { mostrarGps = false },
            alActivar = {
                mostrarGps = false
                estado.abrirAjustesGps()
            },
        )
    }

    // The confirm button syncs and keeps the user logged in. Only the dismiss button actually logs
    // out, even with surveys still pending. The text is formatted with the current `porEnviar`
    // count.
    if (confirmarSalida) {
        AlertDialog(
            onDismissRequest = { confirmarSalida = false },
            confirmButton = {
                Button(onClick = {
                    confirmarSalida = false
                    sincronizar()
                }) { Text(T.get("sincronizar")) }
            },
            dismissButton = {
                TextButton(onClick = {
                    confirmarSalida = false
                    alCerrarSesion()
                }) { Text(T.get("salir")) }
            },
            title = { Text(T.get("cerrar_sesion")) },
            text = { Text(T.f("salir_pendientes", estado.porEnviar)) },
        )
    }
}

/**
 * This card shows one survey: its time range, duration and answer count, its channel when that is
 * not "app", and its coordinates. The status chip sits on the right. Tapping anywhere on the card
 * calls `alTocar`.
 */
@Composable
fun FilaEncuesta(e: EncuestaLocal, alTocar: () -> Unit) {
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(1.dp),
        modifier = Modifier.fillMaxWidth().clickable(onClick = alTocar),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "${Utiles.hora(e.inicio)} – ${Utiles.hora(e.fin)}",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp,
                )
                // The difference is treated as milliseconds and floored to whole minutes, and a
                // negative span shows as 0. For example, `inicio` 0 and `fin` 150000 give 2
                // minutes.
                val dur = ((e.fin - e.inicio) / 60000).coerceAtLeast(0)
                Text(
                    "$dur ${T.get("min")} · ${e.respuestas} ${T.get("respuestas").lowercase()}",
                    color = Colores.textoSuave,
                    fontSize = 13.sp,
                )
                // The label key is built as "canal_" plus the channel value. Surveys from the
                // "app" channel get no label line.
                if (e.canal != "app") {
                    Text(
                        T.get("canal_${e.canal}"),
                        color = Colores.primario,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.LocationOn, null,
                        modifier = Modifier.size(14.dp),
                        tint = if (e.latitud != null) Colores.primario else Colores.textoSuave,
                    )
                    // Only `latitud` is null-checked, and `longitud` is formatted alongside it.
                    // Coordinates show five decimals.
                    Text(
                        if (e.latitud != null) "%.5f, %.5f".format(e.latitud, e.longitud) else T.get("sin_gps"),
                        color = Colores.textoSuave,
                        fontSize = 12.sp,
                    )
                }
            }
            ChipEstado(e)
        }
    }
}

/**
 * This is a pill showing the send status. A sent survey also gets a line with its sync time. Any
 * status other than "enviada" or "error" is shown as pending.
 */
@Composable
fun ChipEstado(e: EncuestaLocal) {
    val (texto, fondo, color) = when (e.estadoEnvio) {
        "enviada" -> Triple(T.get("estado_enviada"), Colores.exitoFondo, Colores.exito)
        "error" -> Triple(T.get("estado_error"), Colores.errorFondo, Colores.error)
        else -> Triple(T.get("estado_pendiente"), Colores.avisoFondo, Colores.aviso)
    }
    Column(horizontalAlignment = Alignment.End) {
        Surface(shape = RoundedCornerShape(50), color = fondo) {
            Text(
                texto,
                color = color,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
        if (e.estadoEnvio == "enviada") {
            // The sync-time line appears only when `horaDesdeIso` can produce a time from
            // `sincronizadaEn`. Otherwise it is omitted silently.
            Utiles.horaDesdeIso(e.sincronizadaEn)?.let {
                Text(
                    "${T.get("sincronizada_a")} $it",
                    color = Colores.textoSuave,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}

/**
 * This dialog lists every stored field of one survey. It ends with the error text, the identifier
 * and the status chip. Both dismissing and the close button call `alCerrar`.
 */
@Composable
fun DialogoDetalle(e: EncuestaLocal, alCerrar: () -> Unit) {
    AlertDialog(
        onDismissRequest = alCerrar,
        confirmButton = { TextButton(onClick = alCerrar) { Text(T.get("cerrar")) } },
        icon = {
            Icon(
                if (e.estadoEnvio == "enviada") Icons.Default.CheckCircle else Icons.Default.Info,
                contentDescription = null,
            )
        },
        title = { Text(T.get("detalle")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Fila(T.get("inicio"), Utiles.fechaHora(e.inicio))
                Fila(T.get("fin"), Utiles.fechaHora(e.fin))
                // This uses the same floor-to-minutes and clamp-at-zero rule as the list row, so
                // the two always agree.
                Fila(T.get("duracion"), "${((e.fin - e.inicio) / 60000).coerceAtLeast(0)} ${T.get("min")}")
                Fila(T.get("respuestas"), "${e.respuestas}")
                Fila(T.get("canal"), T.get("canal_${e.canal}"))
                // A survey with coordinates but no accuracy shows "±0 m".
                Fila(
                    T.get("ubicacion"),
                    if (e.latitud != null) "%.5f, %.5f (±%.0f m)".format(e.latitud, e.longitud, e.precision ?: 0.0)
                    else T.get("sin_gps"),
                )
                // A dash appears when `horaDesdeIso` returns null, for example when the survey was
                // never synced.
                Fila(T.get("sincronizada_a"), Utiles.horaDesdeIso(e.sincronizadaEn) ?: "—")
                // The server or error message appears only in the error state and only when it has
                // visible text.
                if (e.estadoEnvio == "error" && !e.mensaje.isNullOrBlank()) {
                    Text(e.mensaje, color = Colores.error, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                }
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                Text("${T.get("identificador")}: ${e.uuid}", color = Colores.textoSuave, fontSize = 11.sp)
                Spacer(Modifier.height(6.dp))
                ChipEstado(e)
            }
        },
    )
}

/**
 * This is a white rounded card that stacks its content in a padded column with 6 dp spacing.
 */
@Composable
fun Tarjeta(contenido: @Composable () -> Unit) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(1.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { contenido() }
    }
}

/**
 * This draws a label on the left and its value on the right. The spacer keeps at least 12 dp
 * between them when the texts are long.
 */
@Composable
fun Fila(titulo: String, valor: String) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(titulo, color = Colores.textoSuave, fontSize = 14.sp)
        Spacer(Modifier.width(12.dp))
        Text(valor, fontWeight = FontWeight.Medium, fontSize = 14.sp)
    }
}

/**
 * This is a stat card with a title and a large value. A non-null `peso` (0 to 1) adds a progress
 * bar in the value's color; otherwise `subtitulo` is shown.
 */
@Composable
private fun Dato(
    titulo: String,
    valor: String,
    subtitulo: String,
    modifier: Modifier,
    color: Color = Colores.primario,
    peso: Float? = null,
) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(1.dp),
        modifier = modifier,
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(titulo, color = Colores.textoSuave, fontSize = 13.sp)
            Text(valor, color = color, fontWeight = FontWeight.Bold, fontSize = 26.sp)
            if (peso != null) {
                LinearProgressIndicator(
                    progress = { peso },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp).height(5.dp),
                    color = color,
                )
            } else {
                Text(subtitulo, color = Colores.textoSuave, fontSize = 11.sp)
            }
        }
    }
}

/**
 * This is a full-width tinted banner with an icon. Text and icon share the same color over the
 * given background.
 */
@Composable
fun Aviso(texto: String, fondo: Color, color: Color, icono: ImageVector) {
    Surface(shape = RoundedCornerShape(12.dp), color = fondo, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icono, null, tint = color, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            Text(texto, color = color, fontSize = 14.sp)
        }
    }
}

/**
 * This dialog explains that GPS is required. Dismissing it, or tapping "not now", calls
 * `alCerrar`, and only the confirm button calls `alActivar`.
 */
@Composable
fun DialogoGps(alCerrar: () -> Unit, alActivar: () -> Unit) {
    AlertDialog(
        onDismissRequest = alCerrar,
        confirmButton = { Button(onClick = alActivar) { Text(T.get("activar_gps")) } },
        dismissButton = { TextButton(onClick = alCerrar) { Text(T.get("ahora_no")) } },
        icon = { Icon(Icons.Default.LocationOff, null, tint = Colores.aviso) },
        title = { Text(T.get("gps_obligatorio")) },
        text = { Text(T.get("gps_off")) },
    )
}
