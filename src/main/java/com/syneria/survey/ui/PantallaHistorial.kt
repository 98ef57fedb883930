/*
 * Builds the survey history screen with Jetpack Compose. The list of local surveys is read once,
 * keyed by the ISO day of each survey's start time, and narrowed first by an optional day chip and
 * then by a send-status pill. The remaining surveys are grouped under localized day headers, and
 * tapping a row opens a detail dialog. Three remembered state values drive everything: the status
 * filter, the selected day and the survey being detailed. Every derived list is recomputed on each
 * recomposition, while the private composables below only draw chips, cards, pills and counters
 * from the values they receive.
 */
package com.syneria.survey.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syneria.survey.data.EncuestaLocal
import com.syneria.survey.util.T
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Historial de encuestas con filtros (Todas/Enviadas/Pendientes) y agrupado por día.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PantallaHistorial(estado: Estado, alVolver: () -> Unit) {
    // `remember` has no key, so the history is read once when the screen enters composition and is
    // not reread on later recompositions.
    val encuestas = remember { estado.historial() }
    // Any value other than "enviadas" or "pendientes" falls into the `else` branch below and shows
    // every survey.
    var filtro by remember { mutableStateOf("todas") }       // todas | enviadas | pendientes
    // When set, this holds a key in the same format as the keys of `porFecha`, so it can be used
    // directly to look up that map.
    var fechaSel by remember { mutableStateOf<String?>(null) } // yyyy-MM-dd o null = todas
    var detalle by remember { mutableStateOf<EncuestaLocal?>(null) }
    BackHandler { alVolver() }

    // `Locale.US` keeps the day keys in ASCII digits whatever the UI language is. The formatter
    // uses the default time zone, so days begin and end at the device's midnight.
    val fmtIso = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US) }
    val fmtDia = remember { SimpleDateFormat("EEEE dd/MM/yyyy", Locale(T.idioma)) }
    val fmtChip = remember { SimpleDateFormat("EEE dd/MM", Locale(T.idioma)) }
    val hoy = fmtIso.format(Date())
    // Zero-padded year-month-day strings sort like the dates they name, so the reverse order puts
    // the newest day first. The chip row below relies on this order.
    val porFecha = encuestas.groupBy { fmtIso.format(Date(it.inicio)) }.toSortedMap(reverseOrder())

    // Filtro por fecha + contadores + filtro de estado + agrupado por día de apertura
    val porFechaFiltradas = if (fechaSel == null) encuestas else (porFecha[fechaSel] ?: emptyList())
    // Only the exact status "enviada" counts as sent.
    val nEnviadas = porFechaFiltradas.count { it.estadoEnvio == "enviada" }
    // Every other status counts as pending, including errors. For example, 5 surveys of which 3
    // are sent give 2 pending.
    val nPendientes = porFechaFiltradas.size - nEnviadas
    // The counters above are taken before this status filter runs, so the summary cards follow the
    // day filter only.
    val filtradas = when (filtro) {
        "enviadas" -> porFechaFiltradas.filter { it.estadoEnvio == "enviada" }
        "pendientes" -> porFechaFiltradas.filter { it.estadoEnvio != "enviada" }
        else -> porFechaFiltradas
    }
    // `groupBy` keeps the order in which keys first appear, so the headers follow the order of
    // `estado.historial()`. The first letter is capitalized because some locales format weekday
    // names in lowercase.
    val porDia = filtradas.groupBy { f ->
        fmtDia.format(Date(f.inicio)).replaceFirstChar { it.uppercase() }
    }

    Scaffold(
        containerColor = Colores.fondo,
        topBar = {
            TopAppBar(
                title = { TituloHistorial() },
                navigationIcon = { IconButton(onClick = alVolver) { IconoVolver() } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Colores.primario,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Atajos por fecha: Hoy + últimos días (clic filtra; otro clic la quita)
            item {
                // The "Hoy" chip always comes first, even when no survey was started today.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item {
                        // This matches the size of `porFecha[hoy]`. The pending count is passed as
                        // 0, so this chip never shows the hourglass.
                        ChipFecha("Hoy", "${encuestas.count { fmtIso.format(Date(it.inicio)) == hoy }}",
                            0, fechaSel == hoy) { fechaSel = if (fechaSel == hoy) null else hoy }
                    }
                    for (f in porFecha) {
                        // Today already has its own chip, so it is skipped here to avoid a
                        // duplicate.
                        if (f.key == hoy) continue
                        item {
                            // Each key was produced by `fmtIso`, so parsing it back cannot return
                            // null. Clicking the chip that is already selected clears the day
                            // filter.
                            ChipFecha(fmtChip.format(fmtIso.parse(f.key)!!), "${f.value.size}",
                                f.value.count { it.estadoEnvio != "enviada" }, fechaSel == f.key)
                            { fechaSel = if (fechaSel == f.key) null else f.key }
                        }
                    }
                }
            }
            // Resumen según el filtro de fecha activo
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                    // All three cards use `weight(1f)`, so they split the row width equally.
                    Resumen(T.t("total"), porFechaFiltradas.size, Colores.primario, Modifier.weight(1f))
                    Resumen(T.t("enviadas"), nEnviadas, Colores.exito, Modifier.weight(1f))
                    Resumen(T.t("pendientes"), nPendientes, Colores.aviso, Modifier.weight(1f))
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Choosing a pill replaces the status filter. Unlike the day chips, clicking
                    // an active pill does not toggle it off.
                    Filtro(T.t("filtro_todas"), filtro == "todas") { filtro = "todas" }
                    Filtro(T.t("filtro_enviadas"), filtro == "enviadas") { filtro = "enviadas" }
                    Filtro(T.t("filtro_pendientes"), filtro == "pendientes") { filtro = "pendientes" }
                }
            }
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Connectivity is queried twice per recomposition, once for the text and once
                    // for its color.
                    Text(
                        "🌐 ${if (estado.hayConexion()) T.t("online") else T.t("offline")} · ${T.t("horario")}: $ZONA_HORARIA",
                        modifier = Modifier.weight(1f),
                        color = if (estado.hayConexion()) Colores.exito else Color(0xFF999999),
                        fontSize = 12.sp
                    )
                    // These counters come straight from `estado` and ignore both the day filter
                    // and the status filter.
                    ChipConteo("⚠", estado.cErr, Color(0xFFE5484D))
                    ChipConteo("⏳", estado.cPend, Color(0xFFFFB020))
                    ChipConteo("✓", estado.cEnv, Color(0xFF16A34A))
                }
            }

            // This shows whenever the combined day and status filters leave nothing to display.
            if (filtradas.isEmpty())
                item { SinEncuestas() }

            // `LazyColumn` needs every key to be unique. Header keys differ because each header
            // contains its date, and rows use `uuid`, so each uuid must appear only once in the
            // history.
            porDia.forEach { (cabeza, lista) ->
                item("dia-$cabeza") { DiaEncuestas(lista, cabeza) }
                items(lista, key = { it.uuid }) { f ->
                    FilaEncuesta(f, alTocar = { detalle = f })
                }
            }
        }
    }
    // The dialog is placed outside the Scaffold and shows only while `detalle` is non-null.
    // Closing it sets `detalle` back to null.
    detalle?.let { f -> DialogoDetalle(f, alCerrar = { detalle = null }) }
}

/**
 * An active chip is filled with the primary color and has no border. An inactive chip is white
 * with a border. The second line shows the pending count with an hourglass, or a check mark when
 * nothing is pending.
 */
@Composable
private fun ChipFecha(titulo: String, cantidad: String, pendientes: Int, activo: Boolean, onClick: () -> Unit) {
    Surface(modifier = Modifier.clickable(onClick = onClick), shape = RoundedCornerShape(14.dp),
        color = if (activo) Colores.primario else Color.White,
        border = if (activo) null else BorderStroke(1.dp, Colores.borde)) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(titulo, color = if (activo) Color.White else Color(0xFF0F172A), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(if (pendientes > 0) "$cantidad · $pendientes ⏳" else "$cantidad ✓",
                color = if (activo) Color.White.copy(alpha = 0.9f)
                        else if (pendientes > 0) Colores.aviso else Colores.exito, fontSize = 12.sp)
        }
    }
}

/**
 * The caller passes in the modifier, so the card's width is decided by the row that holds it.
 */
@Composable
private fun Resumen(titulo: String, valor: Int, color: Color, modifier: Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(14.dp), color = Color.White, shadowElevation = 1.dp) {
        Column(Modifier.padding(12.dp)) {
            Text(titulo, color = Colores.textoSuave, fontSize = 13.sp)
            Text("$valor", color = color, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun Filtro(texto: String, activo: Boolean, onClick: () -> Unit) {
    // `RoundedCornerShape(50)` means 50 percent corners, which fully rounds both ends of the pill.
    Surface(modifier = Modifier.clickable(onClick = onClick), shape = RoundedCornerShape(50),
        color = if (activo) Colores.primario else Color.White,
        shadowElevation = if (activo) 0.dp else 1.dp) {
        Text(texto, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = if (activo) Color.White else Colores.textoSuave, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold)
    }
}

/** Zona horaria del dispositivo, en la que se muestran las horas. */
private val ZONA_HORARIA: String get() = TimeZone.getDefault().id

@Composable
private fun TituloHistorial() {
    Text(T.t("historial"), fontWeight = FontWeight.Bold)
}

@Composable
private fun IconoVolver() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, T.t("atras"))
}

/**
 * The background is the same color at 12 percent alpha, so the text and its tint always match.
 */
@Composable
private fun ChipConteo(icono: String, cantidad: Int, color: Color) {
    Surface(Modifier.padding(start = 6.dp), shape = RoundedCornerShape(50), color = color.copy(alpha = 0.12f)) {
        Text("$icono $cantidad", Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = color,
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun SinEncuestas() {
    Text(T.t("sin_encuestas"), Modifier.fillMaxWidth().padding(24.dp), color = Colores.textoSuave,
        fontSize = 14.sp, textAlign = TextAlign.Center)
}

/**
 * Only the size of `lista` is used, to show the count next to the day header.
 */
@Composable
private fun DiaEncuestas(lista: List<EncuestaLocal>, cabeza: String) {
    Text("$cabeza · ${lista.size}", Modifier.padding(top = 6.dp), fontWeight = FontWeight.Bold, fontSize = 15.sp)
}
