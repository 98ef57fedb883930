package com.syneria.survey.util

/** The app's texts by language; this build carries French. A missing text falls back to French, then to its key. */
object T {
    var idioma: String = "fr"
        private set

    private val textos: Map<String, Map<String, String>> = mapOf(
        "fr" to mapOf(
            "sub_login" to "Enquêtes de terrain",
            "correo" to "E-mail",
            "clave" to "Mot de passe",
            "entrar" to "Se connecter",
            "servidor" to "Serveur",
            "solo_encuestadores" to "Cette application est réservée aux enquêteurs.",
            "sin_pais" to "Votre compte n'a pas de pays. Contactez votre superviseur.",
            "pais_distinto" to "Votre compte n'appartient pas au pays de cette application.",
            "demasiados_intentos" to "Trop de tentatives. Réessayez dans quelques minutes.",
            "error_red" to "Erreur de réseau",
            "sesion_expirada" to "Session expirée. Reconnectez-vous.",
            "sin_pagina" to "Aucun questionnaire actif pour le moment.",
            "resultado_sync" to "Synchronisation : %d envoyée(s), %d en erreur.",
            "sincronizar" to "Synchroniser",
            "sincronizando" to "Synchronisation…",
            "sincronizada_a" to "Synchronisée à",
            "historial" to "Historique",
            "cerrar_sesion" to "Se déconnecter",
            "salir" to "Quitter",
            "salir_pendientes" to "%d enquête(s) ne sont pas encore envoyées. Synchroniser avant de quitter ?",
            "salir_encuesta" to "Quitter l'enquête ? Les réponses saisies seront perdues.",
            "cancelar" to "Annuler",
            "nueva_encuesta" to "Nouvelle enquête",
            "nuevaEncuesta" to "Nouvelle enquête",
            "total_hoy" to "Total du jour",
            "enviadas" to "Envoyées",
            "pendientes" to "En attente",
            "total" to "Total",
            "ver_detalle" to "Voir le détail",
            "gps_off" to "Le GPS est désactivé. Activez la localisation.",
            "sin_conexion" to "Pas de connexion Internet. Les enquêtes restent sur la tablette.",
            "sin_encuestas_hoy" to "Aucune enquête réalisée aujourd'hui.",
            "sin_encuestas" to "Aucune enquête.",
            "min" to "min",
            "respuestas" to "Réponses",
            "canal" to "Canal",
            "canal_app" to "Application",
            "sin_gps" to "Sans GPS",
            "estado_enviada" to "Envoyée",
            "estado_error" to "Erreur",
            "estado_pendiente" to "En attente",
            "cerrar" to "Fermer",
            "detalle" to "Détail de l'enquête",
            "inicio" to "Début",
            "fin" to "Fin",
            "duracion" to "Durée",
            "ubicacion" to "Localisation",
            "identificador" to "Identifiant",
            "activar_gps" to "Activer le GPS",
            "ahora_no" to "Pas maintenant",
            "gps_obligatorio" to "GPS obligatoire",
            "filtro_todas" to "Toutes",
            "filtro_enviadas" to "Envoyées",
            "filtro_pendientes" to "En attente",
            "online" to "En ligne",
            "offline" to "Hors ligne",
            "horario" to "Fuseau horaire",
            "intro" to "Bonjour, nous réalisons une courte enquête. Vos réponses sont anonymes et ne prennent que quelques minutes.",
            "consentimiento" to "Consentement",
            "consentimiento_texto" to "La personne interrogée accepte de participer à l'enquête.",
            "ubicacion_buscando" to "Recherche de la position…",
            "ubicacion_lista" to "Position obtenue",
            "ubicacion_no" to "Position non disponible",
            "gps_requerido" to "GPS requis",
            "gps_requerido_texto" to "Activez le GPS pour enregistrer l'enquête.",
            "activar_ubicacion" to "Activer la localisation",
            "activar" to "Activer",
            "esperando_gps" to "En attente du GPS…",
            "tablet" to "Tablette",
            "continuar" to "Commencer",
            "atras" to "Retour",
            "siguiente" to "Suivant",
            "registrar_respuestas" to "Enregistrer les réponses",
            "obligatoria" to "Cette question est obligatoire.",
            "varias" to "Plusieurs réponses possibles",
            "escala" to "Choisissez une valeur",
            "numero" to "Nombre",
            "respuesta" to "Réponse",
            "guardada" to "Enquête enregistrée",
            "guardada_enviada" to "Enregistrée et envoyée au serveur.",
            "guardada_local" to "Enregistrée sur la tablette ; elle sera envoyée à la prochaine synchronisation.",
        ),
    )

    fun setIdioma(nuevo: String) { idioma = nuevo }

    fun en(idioma: String, clave: String): String = textos[idioma]?.get(clave) ?: textos.getValue("fr")[clave] ?: clave

    operator fun get(clave: String): String = en(idioma, clave)

    fun t(clave: String): String = get(clave)

    fun f(clave: String, vararg args: Any?): String = get(clave).format(*args)
}
