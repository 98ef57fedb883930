package com.syneria.survey.data

/** A survey saved on the tablet: [payload] is the JSON record sent to the server. */
data class EncuestaLocal(
    val uuid: String,
    val usuarioId: String,
    val pais: String,
    val payload: String,
    val estadoEnvio: String,
    val sincronizadaEn: String?,
    val inicio: Long,
    val fin: Long,
    val latitud: Double?,
    val longitud: Double?,
    val precision: Double?,
    val mensaje: String?,
    val respuestas: Int,
    val canal: String = "app",
)
