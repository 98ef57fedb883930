package com.syneria.survey.data

import org.json.JSONObject

/** Texts of a questionnaire by language; a missing language falls back to the first one. */
private fun enIdioma(textos: JSONObject?, idioma: String): String =
    textos?.optString(idioma)?.ifBlank { null } ?: textos?.keys()?.asSequence()?.firstOrNull()?.let { textos.optString(it) } ?: ""

private fun intONull(j: JSONObject, clave: String): Int? = if (j.isNull(clave)) null else j.optInt(clave)

private fun textoONull(j: JSONObject, clave: String): String? = if (j.isNull(clave)) null else j.optString(clave)

class Opcion(val codigo: String, private val etiquetas: JSONObject?) {
    fun etiqueta(idioma: String): String = enIdioma(etiquetas, idioma)
}

class Pregunta(
    val codigo: String,
    val tipo: String,
    private val textos: JSONObject?,
    val obligatoria: Boolean,
    val opciones: List<Opcion>,
    val minimo: Int?,
    val maximo: Int?,
    val saltoSiOpcion: String?,
    val saltoIrA: String?,
) {
    fun texto(idioma: String): String = enIdioma(textos, idioma)
}

/** The active questionnaire of the user's country, as the server sends it. */
class Cuestionario(val id: String, val version: Int, val preguntas: List<Pregunta>) {
    companion object {
        fun desdeJson(j: JSONObject): Cuestionario {
            val ps = j.optJSONArray("preguntas")
            val preguntas = (0 until (ps?.length() ?: 0)).map { i ->
                val p = ps!!.getJSONObject(i)
                val os = p.optJSONArray("opciones")
                Pregunta(
                    p.getString("codigo"), p.getString("tipo"), p.optJSONObject("texto"),
                    p.optBoolean("obligatoria"),
                    (0 until (os?.length() ?: 0)).map { k ->
                        val o = os!!.getJSONObject(k)
                        Opcion(o.getString("codigo"), o.optJSONObject("etiqueta"))
                    },
                    intONull(p, "minimo"), intONull(p, "maximo"),
                    textoONull(p, "salto_si_opcion"), textoONull(p, "salto_ir_a"),
                )
            }
            return Cuestionario(j.getString("id"), j.optInt("version"), preguntas)
        }
    }
}
