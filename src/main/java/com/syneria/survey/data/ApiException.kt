package com.syneria.survey.data

/** Error answered by the server: HTTP code, error key of its body and its message. */
class ApiException(val codigo: Int, val clave: String?, message: String?) : Exception(message)
