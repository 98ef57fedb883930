/*
 * Helpers for a survey screen that decide whether a question has been answered, pick the next
 * question index using skip rules, and close out a survey. At the end, the answers in the shared
 * state map are turned into a JSON record, saved locally, and then synced in a coroutine that
 * reports the outcome through a message state. A location effect keeps the location state current
 * and saves each fix to preferences, and the finishing step falls back on that saved fix when
 * choosing coordinates. All screen state arrives as Compose state holders owned by the caller, and
 * these functions only read or write them.
 */
package com.syneria.survey.ui

import android.content.Context
import android.location.Location
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syneria.survey.data.Cuestionario
import com.syneria.survey.data.EncuestaLocal
import com.syneria.survey.data.Pregunta
import com.syneria.survey.data.Usuario
import com.syneria.survey.util.T
import com.syneria.survey.util.Ubicacion
import com.syneria.survey.util.Utiles
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/* ------------------------------------------------------------------ */
/*  COMPONENTES                                                        */
/* ------------------------------------------------------------------ */

internal fun respondida(respuestas: SnapshotStateMap<String, Any>, p: Pregunta): Boolean {
    // A missing key means unanswered. A String needs non-blank text and a Set needs at least one
    // element. Any other value, such as an Int, counts as answered.
    val v = respuestas[p.codigo] ?: return false
    return when (v) {
        is String -> v.isNotBlank()
        is Set<*> -> v.isNotEmpty()
        else -> true
    }
}

/**
 * Índice de la siguiente pregunta respetando la lógica de saltos.
 * Si la respuesta coincide con [Pregunta.saltoSiOpcion] y la pregunta
 * [Pregunta.saltoIrA] está más adelante, salta a ella.
 */
internal fun siguienteIndice(
    preguntas: List<Pregunta>,
    respuestas: SnapshotStateMap<String, Any>,
    idx: Int,
): Int {
    val pregunta = preguntas[idx]
    val respuesta = respuestas[pregunta.codigo]
    // The skip fires only when both skip fields are set and the stored answer equals the skip
    // option under ==.
    if (pregunta.saltoSiOpcion != null && pregunta.saltoIrA != null && respuesta == pregunta.saltoSiOpcion) {
        // indexOfFirst returns -1 when no code matches, so a missing target never passes the
        // destino > idx check. For example, at idx 3 a target at 7 returns 7, while a target at 2
        // or a missing one returns 4.
        val destino = preguntas.indexOfFirst { it.codigo == pregunta.saltoIrA }
        // Ir hacia adelante de verdad; si no existe, avanza una posición
        if (destino > idx) return destino
    }
    // When idx is the last index, the result equals preguntas.size.
    return idx + 1
}

internal fun finalizar(
    preguntas: List<Pregunta>,
    respuestas: SnapshotStateMap<String, Any>,
    contexto: Context,
    estado: Estado,
    usuario: Usuario,
    uuid: String,
    cuestionario: Cuestionario,
    idioma: String,
    alcance: CoroutineScope,
    guardando: MutableState<Boolean>,
    ubicacion: MutableState<Location?>,
    t0: MutableLongState,
    indice: MutableIntState,
    resultadoMsg: MutableState<String?>,
) {
    // The flag stays true until the sync coroutine below clears it.
    guardando.value = true
    val ahora = System.currentTimeMillis()
    // geo may be null. Every geo-derived field then becomes JSONObject.NULL in the JSON and null
    // in the local record.
    val geo = Ubicacion.elegir(contexto, ubicacion.value, estado.prefs.ultimaUbicacion(), usuario.pais)

    /* respuestas: pares codigo/opcion, codigo/numero o codigo/texto */
    val respuestasJson = JSONArray().apply {
        for (pregunta in preguntas) {
            // The loop walks questions in list order, so answers whose codes match no question are
            // left out. A Set gives one entry per option: {"a","b"} for Q3 yields two objects.
            // Values of other types add nothing.
            when (val valorResp = respuestas[pregunta.codigo]) {
                is Set<*> -> valorResp.forEach { opcion ->
                    put(JSONObject().put("codigo", pregunta.codigo).put("opcion", opcion.toString()))
                }
                is Int -> put(JSONObject().put("codigo", pregunta.codigo).put("numero", valorResp))
                is String -> if (valorResp.isNotBlank()) {
                    // A non-blank String is written as free text only for "texto" questions. For
                    // all other types it is written as an option code.
                    if (pregunta.tipo == "texto") {
                        put(JSONObject().put("codigo", pregunta.codigo).put("texto", valorResp))
                    } else {
                        put(JSONObject().put("codigo", pregunta.codigo).put("opcion", valorResp))
                    }
                }
            }
        }
    }

    /* sexoEtiqueta: etiqueta en español del código elegido en Q19 */
    val q19 = respuestas["Q19"] as? String
    // The label is looked up through Q19's own options. If the stored code matches none of them,
    // sexo is written as JSON null.
    val sexoEtiqueta = if (q19 == null) null else {
        preguntas.find { it.codigo == "Q19" }?.opciones
            ?.find { o -> o.codigo == q19 }?.etiqueta("es")
    }

    val ciudad = respuestas["Q25_1"] as? String
    val region = respuestas["Q25_2"] as? String
    val urbanidadCodigo = respuestas["Q25_3"] as? String

    val encuestaJson = JSONObject()
        .put("uuid", uuid)
        .put("cuestionario_id", cuestionario.id)
        /* Versión del cuestionario con que se respondió */
        .put("version_cuestionario", cuestionario.version)
        .put("pais", usuario.pais)
        .put("modalidad", "presencial")
        .put("estado", "completa")
        .put("inicio", Utiles.fechaServidor(t0.longValue))
        .put("fin", Utiles.fechaServidor(ahora))
        .put("duracion_seg", ((ahora - t0.longValue) / 1000).toInt())
        .put("idioma", idioma)
        .put("modulo", JSONObject.NULL)
        .put("tablet_id", estado.idTablet())
        .put("app_version", estado.versionApp())
        .put("edad_rango", (respuestas["Q18"] as? String)?.let { EDAD_POR_OPCION[it] } ?: JSONObject.NULL)
        .put("sexo", sexoEtiqueta ?: JSONObject.NULL)
        .put("ciudad", ciudad ?: JSONObject.NULL)
        .put("region", region ?: JSONObject.NULL)
        .put("clasificacion_urbana", urbanidadCodigo?.let { URBANIDAD_POR_OPCION[it] } ?: JSONObject.NULL)
        .put("latitud", geo?.latitud ?: JSONObject.NULL)
        .put("longitud", geo?.longitud ?: JSONObject.NULL)
        .put("precision_gps", geo?.precision ?: JSONObject.NULL)
        .put("gps_edad_seg", geo?.edadSeg ?: JSONObject.NULL)
        .put("fuente_ubicacion", geo?.fuente ?: JSONObject.NULL)
        .put("consentimiento", true)
        .put("respuestas", respuestasJson)

    // The final count is the number of answer entries, so a multi-choice question with two
    // selected options counts as two.
    estado.guardarEncuesta(
        EncuestaLocal(
            uuid = uuid,
            usuarioId = usuario.id,
            pais = usuario.pais ?: "",
            payload = encuestaJson.toString(),
            estadoEnvio = Estado.ESTADO_PENDIENTE,
            null,
            inicio = t0.longValue,
            fin = ahora,
            latitud = geo?.latitud,
            longitud = geo?.longitud,
            precision = geo?.precision,
            null,
            respuestasJson.length(),
        )
    )
    // The index moves one past the last question before the sync starts, so the form is no longer
    // on any question.
    setIntState(indice, preguntas.size)
    alcance.launch {
        estado.sincronizar()
        // The result is read from encuestasHoy after sincronizar returns. Only a record with this
        // uuid whose estadoEnvio is "enviada" gives the sent message; anything else, including no
        // matching record, gives the saved-locally message.
        val enviada = estado.encuestasHoy.firstOrNull { it.uuid == uuid }?.estadoEnvio == "enviada"
        resultadoMsg.value = T.get(if (enviada) "guardada_enviada" else "guardada_local")
        guardando.value = false
    }
}

/**
 * Keys are option codes stored as Strings, matching how the answers for Q18 and Q25_3 are read.
 */
private val EDAD_POR_OPCION = mapOf(
    "1" to "18-24", "2" to "25-34", "3" to "35-44",
    "4" to "45-54", "5" to "55-64", "6" to "65+",
)
private val URBANIDAD_POR_OPCION = mapOf(
    "1" to "urbana", "2" to "suburbana", "3" to "rural",
)

private fun DisposableEffectScope.createLocationEffect(
    context: Context,
    estado: Estado,
    ubicacion: MutableState<Location?>,
    gpsListo: MutableState<Boolean>,
): DisposableEffectResult {
    // Each fix updates the location state, sets gpsListo to true and saves latitude, longitude
    // and accuracy, which finalizar later reads back through ultimaUbicacion.
    val cancelar = Ubicacion.escuchar(context) { loc ->
        ubicacion.value = loc
        gpsListo.value = true
        estado.prefs.guardarUltimaUbicacion(loc.latitude, loc.longitude, loc.accuracy)
    }
    // The cancel function returned by escuchar runs on dispose, so the listener stops when the
    // effect leaves composition.
    return onDispose { cancelar() }
}

// Con índice negativo vuelve atrás; si no, activa el aviso.
private fun onBackClick(
    onBack: () -> Unit,
    indice: MutableIntState,
    aviso: MutableState<Boolean>,
) {
    // Only -1 or lower calls onBack. Index 0 or any later question shows the warning instead.
    if (indice.intValue <= -1) {
        onBack()
    } else {
        aviso.value = true
    }
}

/*
 * Draws the consent step of a survey as a scrolling column: an intro banner, a tappable consent
 * card, a location status line, a GPS warning, the tablet label and a continue button. All state
 * arrives as parameters, and user actions only go back out through alCambiar, alActivarGps and
 * onContinuar. The caller therefore owns consent, location-search and GPS state, and the screen
 * changes only when it is recomposed with new values.
 */
@Composable
private fun PasoConsentimiento(consentimiento: Boolean, alCambiar: (Boolean) -> Unit, idioma: String,
    buscando: Boolean, location: Location?, gpsActivo: Boolean, alActivarGps: () -> Unit,
    tableta: String, onContinuar: () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Surface(shape = RoundedCornerShape(18.dp), color = Colores.primario) {
            Text(T.en(idioma,"intro"), Modifier.padding(18.dp),
                color = Color.White, fontSize = 16.sp, lineHeight = 23.sp)
        }
        // Tapping anywhere on the card sends the negation of the current consent to alCambiar, so
        // card and checkbox share one path; the fill and border colours follow consentimiento.
        Surface(modifier = Modifier.fillMaxWidth().clickable { alCambiar(!consentimiento) },
            shape = RoundedCornerShape(16.dp), color = if (consentimiento) Colores.primarioSuave else Color.White,
            border = BorderStroke(1.5.dp, if (consentimiento) Colores.primario else Colores.borde)) {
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
            Text(T.get("continuar"), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/*
 * Draws the last screen of the survey flow and holds small helpers that write values into Compose
 * state holders. PasoFinal keeps no state of its own. The caller passes the sync status and
 * message, and the screen picks between a waiting view and a result view. Button presses go back
 * to the caller through onNewSurvey and onRetrySync. The set* helpers assign into snapshot state,
 * so any composable that reads those holders recomposes after a write.
 */
// Final step: shows a spinner while syncing, then the result and the follow-up actions.
@Composable
private fun PasoFinal(
    syncMessage: String?,
    isSyncing: Boolean,
    onNewSurvey: () -> Unit,
    onRetrySync: () -> Unit
) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The result view needs both conditions. For example, isSyncing=false with
        // syncMessage=null still shows the spinner, and a non-null message while isSyncing is true
        // is hidden until syncing ends.
        if (!isSyncing && syncMessage != null) {
            // Ícono de éxito grande
            Box(
                Modifier.size(88.dp).background(Colores.exitoFondo, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.CheckCircle, null,
                    modifier = Modifier.size(52.dp), tint = Colores.exito)
            }
            Spacer(Modifier.height(20.dp))
            Text(T["guardada"], fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // syncMessage is smart-cast to a non-null String here because of the null check at the
            // top of the branch.
            Text(
                syncMessage,
                color = Colores.textoSuave,
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(28.dp))
            // The click goes straight to the caller. This composable resets nothing, so starting a
            // new survey depends entirely on what onNewSurvey does.
            Button(
                onClick = onNewSurvey,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(16.dp)
            ) {
                Icon(Icons.Default.Add, null)
                Spacer(Modifier.width(8.dp))
                Text(T["nuevaEncuesta"], fontSize = 16.sp)
            }
            Spacer(Modifier.height(10.dp))
            // Retry is reachable only from the finished state, so it cannot be pressed while the
            // spinner is showing.
            OutlinedButton(
                onClick = onRetrySync,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(16.dp)
            ) {
                Icon(Icons.Default.Sync, null)
                Spacer(Modifier.width(8.dp))
                // Unlike the other labels, this text is a fixed literal rather than a T lookup.
                Text("Reintentar sync", fontSize = 14.sp)
            }
        } else {
            CircularProgressIndicator()
            Spacer(Modifier.height(16.dp))
            Text(T["sincronizando"], color = Colores.textoSuave)
        }
    }
}

/**
 * Writing intValue on a MutableIntState stores a primitive Int without boxing and triggers
 * recomposition of every reader.
 */
private fun setIntState(target: MutableIntState, value: Int) {
    target.intValue = value
}

/**
 * MutableLongState keeps the value as a primitive Long, and assigning longValue notifies readers
 * in the same way.
 */
private fun setLongState(target: MutableLongState, value: Long) {
    target.longValue = value
}

/**
 * Pantalla de la encuesta: consentimiento (paso -1), una pregunta por paso y el paso final.
 * Aquí vive el estado que las piezas de arriba reciben como parámetros.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PantallaEncuesta(estado: Estado, alSalir: () -> Unit) {
    val usuario = estado.usuario ?: return
    val cuestionario = estado.cuestionario ?: return
    val preguntas = cuestionario.preguntas
    val idioma = T.idioma
    val contexto = LocalContext.current
    val alcance = rememberCoroutineScope()
    val paso = remember { mutableIntStateOf(-1) }
    val respuestas = remember { mutableStateMapOf<String, Any>() }
    val historial = remember { mutableStateListOf<Int>() }
    val consentimiento = remember { mutableStateOf(false) }
    val ubicacion = remember { mutableStateOf<Location?>(null) }
    val gpsListo = remember { mutableStateOf(false) }
    val gpsOn = remember { mutableStateOf(estado.gpsEncendido()) }
    val guardando = remember { mutableStateOf(false) }
    val resultado = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val t0 = remember { mutableLongStateOf(0L) }
    val uuid = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val confirmarSalida = remember { mutableStateOf(false) }

    DisposableEffect(gpsOn.value) { createLocationEffect(contexto, estado, ubicacion, gpsListo) }
    LaunchedEffect(Unit) {
        while (true) {
            gpsOn.value = estado.gpsEncendido()
            delay(2000L)
        }
    }
    BackHandler { if (resultado.value != null) alSalir() else onBackClick(alSalir, paso, confirmarSalida) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(if (paso.intValue in preguntas.indices) "${paso.intValue + 1} / ${preguntas.size}" else T.get("nueva_encuesta"))
                },
                navigationIcon = { BotonSalirPantalla(alSalir, resultado, paso, confirmarSalida)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Colores.fondo),
            )
        },
        containerColor = Colores.fondo,
    ) { relleno ->
        Column(Modifier.fillMaxSize().padding(relleno)) {
            when {
                paso.intValue < 0 -> PasoConsentimiento(
                    consentimiento.value, { consentimiento.value = it }, idioma, !gpsListo.value, ubicacion.value,
                    gpsOn.value, { estado.abrirAjustesGps() }, estado.idTablet(),
                ) {
                    setLongState(t0, System.currentTimeMillis())
                    setIntState(paso, 0)
                }
                paso.intValue >= preguntas.size -> PasoFinal(
                    resultado.value, guardando.value,
                    onNewSurvey = {
                        respuestas.clear(); historial.clear(); consentimiento.value = false; error.value = null
                        resultado.value = null; uuid.value = UUID.randomUUID().toString(); setIntState(paso, -1)
                    },
                    onRetrySync = {
                        guardando.value = true
                        alcance.launch {
                            estado.sincronizar()
                            val enviada = estado.encuestasHoy.firstOrNull { it.uuid == uuid.value }?.estadoEnvio == "enviada"
                            resultado.value = T.get(if (enviada) "guardada_enviada" else "guardada_local")
                            guardando.value = false
                        }
                    },
                )
                else -> {
                    val pregunta = preguntas[paso.intValue]
                    Column(
                        Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Text(pregunta.texto(idioma) + if (pregunta.obligatoria) " *" else "", fontSize = 22.sp,
                            fontWeight = FontWeight.Bold)
                        EntradaPregunta(pregunta, idioma, respuestas[pregunta.codigo]) { v ->
                            error.value = null
                            if (v == null) respuestas.remove(pregunta.codigo) else respuestas[pregunta.codigo] = v
                        }
                        error.value?.let { Text(it, color = Colores.error, fontWeight = FontWeight.SemiBold) }
                    }
                    PantallaEncuestaContenido(
                        ubicacion.value != null, contexto, gpsOn, ubicacion, historial, preguntas, pregunta, estado,
                        usuario, uuid.value, cuestionario, idioma, alcance, error, paso, respuestas, guardando, t0,
                        resultado,
                    )()
                }
            }
        }
    }

    if (confirmarSalida.value) {
        AlertDialog(
            onDismissRequest = { confirmarSalida.value = false },
            confirmButton = { TextButton({ confirmarSalida.value = false; alSalir() }) { Text(T.get("salir")) } },
            dismissButton = { TextButton({ confirmarSalida.value = false }) { Text(T.get("cancelar")) } },
            text = { Text(T.get("salir_encuesta")) },
        )
    }
}
