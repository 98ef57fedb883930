package com.syneria.survey.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Surveys saved on the tablet (SQLite), pending until the server accepts them. */
class BaseLocal(ctx: Context) : SQLiteOpenHelper(ctx, "encuestas.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE encuestas (uuid TEXT PRIMARY KEY, usuario_id TEXT NOT NULL, pais TEXT NOT NULL, " +
                "payload TEXT NOT NULL, estado_envio TEXT NOT NULL, sincronizada_en TEXT, inicio INTEGER NOT NULL, " +
                "fin INTEGER NOT NULL, latitud REAL, longitud REAL, precision_gps REAL, mensaje TEXT, " +
                "respuestas INTEGER NOT NULL, canal TEXT NOT NULL)",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, anterior: Int, nueva: Int) {}

    fun guardar(e: EncuestaLocal) {
        val v = ContentValues().apply {
            put("uuid", e.uuid); put("usuario_id", e.usuarioId); put("pais", e.pais); put("payload", e.payload)
            put("estado_envio", e.estadoEnvio); put("sincronizada_en", e.sincronizadaEn)
            put("inicio", e.inicio); put("fin", e.fin); put("latitud", e.latitud); put("longitud", e.longitud)
            put("precision_gps", e.precision); put("mensaje", e.mensaje); put("respuestas", e.respuestas)
            put("canal", e.canal)
        }
        writableDatabase.insertWithOnConflict("encuestas", null, v, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The user's surveys started in [desde, hasta), oldest first. */
    fun delDia(usuarioId: String, desde: Long, hasta: Long) =
        leer("usuario_id = ? AND inicio >= ? AND inicio < ?", arrayOf(usuarioId, "$desde", "$hasta"), "inicio ASC")

    /** Every survey of the user, newest first. */
    fun todas(usuarioId: String) = leer("usuario_id = ?", arrayOf(usuarioId), "inicio DESC")

    /** Surveys not yet accepted by the server (pending or refused), oldest first. */
    fun porEnviar(usuarioId: String) =
        leer("usuario_id = ? AND estado_envio <> 'enviada'", arrayOf(usuarioId), "inicio ASC")

    fun contarPorEnviar(usuarioId: String): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM encuestas WHERE usuario_id = ? AND estado_envio <> 'enviada'", arrayOf(usuarioId),
    ).use { it.moveToFirst(); it.getInt(0) }

    fun marcarEnviada(uuid: String, sincronizadaEn: String) = actualizar(uuid, ContentValues().apply {
        put("estado_envio", "enviada"); put("sincronizada_en", sincronizadaEn); putNull("mensaje")
    })

    fun marcarError(uuid: String, mensaje: String) = actualizar(uuid, ContentValues().apply {
        put("estado_envio", "error"); put("mensaje", mensaje)
    })

    /** Drops the records that did not come from this app's own channel. */
    fun borrarNoApp() { writableDatabase.delete("encuestas", "canal <> ?", arrayOf("app")) }

    private fun actualizar(uuid: String, v: ContentValues) {
        writableDatabase.update("encuestas", v, "uuid = ?", arrayOf(uuid))
    }

    private fun leer(donde: String, args: Array<String>, orden: String): List<EncuestaLocal> =
        readableDatabase.query("encuestas", null, donde, args, null, null, orden).use { c ->
            generateSequence { if (c.moveToNext()) fila(c) else null }.toList()
        }

    private fun fila(c: Cursor): EncuestaLocal {
        fun s(n: String) = c.getColumnIndexOrThrow(n).let { if (c.isNull(it)) null else c.getString(it) }
        fun d(n: String) = c.getColumnIndexOrThrow(n).let { if (c.isNull(it)) null else c.getDouble(it) }
        fun l(n: String) = c.getLong(c.getColumnIndexOrThrow(n))
        return EncuestaLocal(
            s("uuid")!!, s("usuario_id")!!, s("pais")!!, s("payload")!!, s("estado_envio")!!, s("sincronizada_en"),
            l("inicio"), l("fin"), d("latitud"), d("longitud"), d("precision_gps"), s("mensaje"),
            l("respuestas").toInt(), s("canal")!!,
        )
    }
}
