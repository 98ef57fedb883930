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
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.syneria.survey.data.Cuestionario
import com.syneria.survey.data.EncuestaLocal
import com.syneria.survey.data.Pregunta
import com.syneria.survey.data.Usuario
import com.syneria.survey.util.T
import com.syneria.survey.util.Ubicacion
import com.syneria.survey.util.Utiles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/* ------------------------------------------------------------------ */
/*  COMPONENTES                                                        */
/* ------------------------------------------------------------------ */

private fun respondida(respuestas: SnapshotStateMap<String, Any>, p: Pregunta): Boolean {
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
private fun siguienteIndice(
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

private fun finalizar(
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
    val respuestas2Json = JSONArray().apply {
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
        .put("respuestas", respuestas2Json)

    // The final count is the number of answer entries, so a multi-choice question with two
    // selected options counts as two.
    estado.guardarEncuesta(
        EncuestaLocal(
            uuid = uuid,
            usuarioId = usuario.id,
            pais = usuario.pais ?: "",
            encuestaJson = encuestaJson.toString(),
            estadoEnvio = "pendiente",
            null,
            inicioMillis = t0.longValue,
            finMillis = ahora,
            latitud = geo?.latitud,
            longitud = geo?.longitud,
            precision = geo?.precision,
            null,
            respuestas2Json.length(),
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

fun readIntState(state: MutableIntState): Int = state.intValue

private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readStringState(state: MutableState<String>): String = state.value

private fun readLongState(state: MutableLongState): Long = state.longValue

private fun readBooleanState2(state: MutableState<Boolean>): Boolean = state.value

fun writeBooleanState2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readLocationState(state: MutableState<Location?>): Location? = state.value

private fun readBooleanState3(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readBooleanState4(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun DisposableEffectScope.createLocationEffect(
    context: Context,
    estado: Estado,
    ubicacion: MutableState<Location?>,
    gpsListo: MutableState<Boolean>,
): DisposableEffectResult {
    // Each fix updates the location state, sets gpsListo to false and saves latitude, longitude
    // and accuracy, which finalizar later reads back through ultimaUbicacion.
    val cancelar = Ubicacion.escuchar(context) { loc ->
        ubicacion.value = loc
        gpsListo.value = false
        estado.prefs.guardarUltimaUbicacion(loc.latitude, loc.longitude, loc.accuracy)
    }
    // The cancel function returned by escuchar runs on dispose, so the listener stops when the
    // effect leaves composition.
    return onDispose { cancelar() }
}

fun readStringState2(state: MutableState<String?>): String? = state.value

private fun readBooleanState5(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Con índice negativo vuelve atrás; si no, activa el aviso.
private fun onBackClick(
    onBack: () -> Unit,
    indice: MutableIntState,
    aviso: MutableState<Boolean>,
) {
    // Only -1 or lower calls onBack. Index 0 or any later question shows the warning instead.
    if (readIntState(indice) <= -1) {
        onBack()
    } else {
        writeBooleanState2(aviso, true)
    }
}
