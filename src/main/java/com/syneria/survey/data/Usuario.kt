package com.syneria.survey.data

import org.json.JSONObject

/** Account of the logged-in interviewer. */
data class Usuario(val id: String, val nombre: String, val correo: String, val rol: String, val pais: String?) {

    fun aJson(): JSONObject = JSONObject().put("id", id).put("nombre", nombre).put("correo", correo)
        .put("rol", rol).put("pais", pais ?: JSONObject.NULL)

    companion object {
        fun desdeJson(j: JSONObject) = Usuario(
            j.getString("id"), j.optString("nombre"), j.optString("correo"), j.optString("rol"),
            if (j.isNull("pais")) null else j.optString("pais"),
        )
    }
}
