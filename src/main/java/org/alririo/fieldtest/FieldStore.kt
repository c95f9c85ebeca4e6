/*
 * Keeps field observations, an upload queue, key/value state, evidence, deduplication keys, event
 * ordinals, pending calls and numbered slots in one SQLite file, with every row tagged by a scope
 * column so several scopes share the same tables. Each instance reads and writes only its own
 * scope by binding that scope as the first argument of every filtered query and as the first
 * column of every write. Observations move from queued (no attempt) to in flight (claim sets an
 * attempt) to confirmed (acknowledge). Pending calls go from called to submitted (a deadline is
 * set) to resolved (deleted). Callers that need several steps applied together wrap them in
 * transaction.
 */
package org.alririo.fieldtest

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.BufferedWriter
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Schema version 2 makes SQLiteOpenHelper run onUpgrade when it opens a version 1 file; all rows
 * this instance writes carry the given scope.
 */
internal class FieldStore(
    private val context: Context,
    private val scope: String = "",
) : SQLiteOpenHelper(context, "field-observations.db", null, 2) {
    /**
     * Every table gets a leading scope column from Table.create before the queue index is built.
     */
    override fun onCreate(database: SQLiteDatabase) {
        tables.forEach { it.create(database) }
        indexQueue(database)
    }

    /**
     * Only the move from version 1 to version 2 is supported; any other pair fails the check, so
     * the open fails and the file is left unchanged.
     */
    override fun onUpgrade(
        database: SQLiteDatabase,
        old: Int,
        current: Int,
    ) {
        check(old == 1 && current == 2) { "Unsupported field record schema migration" }
        // Version 1 tables are rebuilt with a scope column; observations first take the legacy scope.
        val legacy = InstallationConfig.legacyScope(context.filesDir)
        var retired = false
        // Renaming the observations table carries this index along under the same name, so it is
        // dropped first, or indexQueue at the end would fail because the name already exists.
        database.execSQL("DROP INDEX observations_pending")
        // This relies on observations being the first entry in tables; every copied row starts
        // with the legacy scope, and rows are corrected below.
        tables.first().copyLegacy(database, legacy?.second.orEmpty())
        // Observations not recorded under the legacy installation id are moved to the empty scope;
        // if any were, the remaining tables are not given the legacy scope either.
        if (legacy != null) {
            // Rows are read from the renamed version 1 table, but the update targets the new table
            // by seq, which works because copyLegacy copies seq unchanged.
            database.rawQuery("SELECT seq,data FROM observations_v1", null).use {
                while (it.moveToNext()) {
                    // A row whose data is not valid JSON, or has no installation id, gives null
                    // here and so counts as a mismatch.
                    val install = runCatching { JSONObject(it.getString(1)).string("installationId") }.getOrNull()
                    // The comparison ignores case, so "ABC" and "abc" count as the same
                    // installation.
                    if (!legacy.first.equals(install, true)) {
                        database.update("observations", values("scope" to ""), "seq=?", arrayOf(it.getString(0)))
                        retired = true
                    }
                }
            }
        }
        database.execSQL("DROP TABLE observations_v1")
        // The legacy scope is used for the other tables only if every observation kept it.
        val migrated = if (retired) null else legacy?.second
        tables.drop(1).forEach {
            it.copyLegacy(database, migrated.orEmpty())
            database.execSQL("DROP TABLE ${it.name}_v1")
        }
        indexQueue(database)
    }

    private fun indexQueue(database: SQLiteDatabase) {
        database.execSQL("CREATE INDEX observations_pending ON observations(scope, confirmed, seq)")
    }

    /**
     * SQLiteOpenHelper keeps the opened database, so repeated reads of this property reuse one
     * connection; the first read may run onCreate or onUpgrade.
     */
    private val database: SQLiteDatabase get() = writableDatabase
    /**
     * Puts the instance scope first, so every query that uses it must begin its WHERE clause with
     * scope=?.
     */
    private fun args(vararg values: String) = arrayOf(scope, *values)
    /**
     * If action throws, setTransactionSuccessful is skipped, endTransaction rolls back, and the
     * exception propagates; otherwise the action's result is returned after commit.
     */
    fun <T> transaction(action: () -> T): T {
        database.beginTransaction()
        try {
            val value = action()
            database.setTransactionSuccessful()
            return value
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Returns null when the key has no row in this scope; stored values always come from
     * JSONObject.toString in put.
     */
    fun get(key: String): JSONObject? =
        database
            .rawQuery(
                "SELECT value FROM state WHERE scope=? AND key=?",
                args(key),
            ).use { if (it.moveToFirst()) JSONObject(it.getString(0)) else null }

    /**
     * A null value deletes the key; otherwise the primary key (scope, key) makes replace overwrite
     * any earlier value.
     */
    fun put(
        key: String,
        value: JSONObject?,
    ) {
        if (value == null) {
            database.delete("state", "scope=? AND key=?", args(key))
        } else {
            database.replaceOrThrow("state", null, scopedValues("key" to key, "value" to value.toString()))
        }
    }

    /**
     * Not filtered by scope: seq is the table's single integer primary key, so its values are
     * unique across all scopes; an empty table gives 0.
     */
    fun sequence(): Long = database.rawQuery("SELECT COALESCE(MAX(seq),0) FROM observations", null).use { it.moveToFirst();it.getLong(0) }

    /**
     * insertOrThrow fails on a seq already used in any scope or an observationId already used in
     * this scope; confirmed defaults to 0 and attempt to null, so the new row starts out queued.
     */
    fun observation(
        seq: Long,
        row: JSONObject,
    ) {
        database.insertOrThrow(
            "observations",
            null,
            scopedValues(
                "seq" to seq,
                "id" to row.getString("observationId"),
                "session" to row.getString("sessionId"),
                "data" to row.toString(),
            ),
        )
    }

    /**
     * Reads the "at" object of the lowest-seq unconfirmed row, both queued and in-flight rows.
     */
    fun oldestPending(): FieldStamp? =
        database
            .rawQuery(
                "SELECT data FROM observations WHERE scope=? AND confirmed=0 ORDER BY seq LIMIT 1",
                args(),
            ).use {
                if (it.moveToFirst()) FieldStamp.parse(JSONObject(it.getString(0)).getJSONObject("at")) else null
            }

    fun pendingCount(): Int =
        database
            .rawQuery(
                "SELECT COUNT(*) FROM observations WHERE scope=? AND confirmed=0",
                args(),
            ).use { it.moveToFirst();it.getInt(0) }

    fun pendingCount(session: String): Int =
        database
            .rawQuery(
                "SELECT COUNT(*) FROM observations WHERE scope=? AND confirmed=0 AND session=?",
                args(session),
            ).use { it.moveToFirst();it.getInt(0) }

    /**
     * Sessions are ordered by their earliest unconfirmed seq, so pending seqs 5 (B), 7 (A) and 9
     * (B) give [B, A].
     */
    fun pendingSessions(): List<String> =
        database
            .rawQuery(
                "SELECT session, MIN(seq) AS first FROM observations WHERE scope=? AND confirmed=0 GROUP BY session ORDER BY first",
                args(),
            ).use { cursor -> val result = mutableListOf<String>();while(cursor.moveToNext())result.add(cursor.getString(0));result }

    fun oldestPending(session: String): FieldStamp? =
        database
            .rawQuery(
                "SELECT data FROM observations WHERE scope=? AND confirmed=0 AND session=? ORDER BY seq LIMIT 1",
                args(session),
            ).use { if (it.moveToFirst()) FieldStamp.parse(JSONObject(it.getString(0)).getJSONObject("at")) else null }

    fun sessionOf(observation: String): String? =
        database
            .rawQuery(
                "SELECT session FROM observations WHERE scope=? AND id=?",
                args(observation),
            ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Rows already confirmed return false, as do unknown ids.
     */
    fun pendingContains(observation: String): Boolean =
        database
            .rawQuery(
                "SELECT 1 FROM observations WHERE scope=? AND id=? AND confirmed=0",
                args(observation),
            ).use { it.moveToFirst() }

    /**
     * Casting to BLOB makes length count stored bytes instead of characters, so multi-byte text is
     * counted at its encoded size.
     */
    fun queueBytes(): Long =
        database
            .rawQuery(
                "SELECT COALESCE(SUM(length(CAST(data AS BLOB))),0) FROM observations WHERE scope=? AND confirmed=0",
                args(),
            ).use { it.moveToFirst();it.getLong(0) }

    /**
     * A null attempt is reported as queued, and any attempt as in flight; the sequence is written
     * as a string.
     */
    fun queueEntries(): JSONArray {
        val result = JSONArray()
        database
            .rawQuery(
                "SELECT session,id,seq,attempt FROM observations WHERE scope=? AND confirmed=0 ORDER BY seq",
                args(),
            ).use {
                while (it.moveToNext()) {
                    result.put(
                        json(
                            "sessionId" to it.getString(0),
                            "observationId" to it.getString(1),
                            "sourceSequence" to it.getLong(2).toString(),
                            "state" to if (it.isNull(3)) "queued" else "in_flight_unconfirmed",
                            "lastUploadAttemptId" to it.getString(3),
                        ),
                    )
                }
            }
        return result
    }

    /**
     * When only is given it overrides session and selects that single unconfirmed observation;
     * otherwise up to 100 unconfirmed rows are taken in seq order, from one session or from all.
     */
    fun claim(
        attempt: String,
        session: String?,
        only: String?,
    ): List<JSONObject> {
        val rows =
            when {
                only != null ->
                    database.rawQuery(
                        "SELECT data FROM observations WHERE scope=? AND confirmed=0 AND id=?",
                        args(only),
                    )
                // The limit is bound as the string "100" because args takes strings only.
                session == null ->
                    database.rawQuery(
                        "SELECT data FROM observations WHERE scope=? AND confirmed=0 ORDER BY seq LIMIT ?",
                        args("100"),
                    )
                else ->
                    database.rawQuery(
                        "SELECT data FROM observations WHERE scope=? AND confirmed=0 AND session=? ORDER BY seq LIMIT ?",
                        args(session, "100"),
                    )
            }.use { c -> val result = mutableListOf<JSONObject>();while(c.moveToNext())result.add(JSONObject(c.getString(0)));result }
        // Rows that already carry an attempt are selected again and their attempt overwritten,
        // since claiming does not change confirmed.
        rows.forEach {
            database.update(
                "observations",
                values("attempt" to attempt),
                "scope=? AND id=?",
                args(it.getString("observationId")),
            )
        }
        return rows
    }

    /**
     * Ids not found in this scope update nothing and raise no error; confirmed rows stay in the
     * table and still appear in export.
     */
    fun acknowledge(ids: List<String>) {
        ids.forEach {
            database.update(
                "observations",
                values("confirmed" to 1L),
                "scope=? AND id=?",
                args(it),
            )
        }
    }

    /**
     * AUTOINCREMENT on seq keeps evidence in insertion order for export.
     */
    fun evidence(entry: JSONObject) {
        database.insertOrThrow("evidence", null, scopedValues("data" to entry.toString()))
    }

    /**
     * Writes one JSON document per line, in UTF-8, through a separate read-only connection opened
     * on the same file.
     */
    fun export(
        output: OutputStream,
        upper: Long,
        snapshotsOnly: Boolean,
        round: String?,
    ) {
        BufferedWriter(OutputStreamWriter(output, StandardCharsets.UTF_8), 8192).use { writer ->
            SQLiteDatabase.openDatabase(database.path, null, SQLiteDatabase.OPEN_READONLY).use { readOnly ->
                if (!snapshotsOnly && round == null) {
                    // The full export includes observations from every scope up to and including
                    // seq upper.
                    readOnly
                        .rawQuery(
                            "SELECT data FROM observations WHERE seq<=? ORDER BY seq",
                            arrayOf(upper.toString()),
                        ).use { cursor ->
                            while (cursor.moveToNext()) {
                                writer.write(cursor.getString(0))
                                writer.newLine()
                            }
                        }
                }
                // The full export reads evidence from all scopes; a filtered export reads only
                // this scope and then filters each row below.
                val evidenceCursor =
                    if (round == null && !snapshotsOnly) readOnly.rawQuery("SELECT data FROM evidence ORDER BY seq", null) else readOnly.rawQuery("SELECT data FROM evidence WHERE scope=? ORDER BY seq", args())
                evidenceCursor.use { evidence ->
                    while (evidence.moveToNext()) {
                        val line = evidence.getString(0)
                        val row = JSONObject(line)
                        // && binds tighter than ||, so a row is skipped if its roundId differs
                        // from round, or if snapshots are requested and its kind is not
                        // queue_snapshot; with both set, a row must pass both tests.
                        if (round != null && row.string("roundId") != round ||
                            snapshotsOnly && row.optString("kind") != "queue_snapshot"
                        ) {
                            continue
                        }
                        writer.write(line)
                        writer.newLine()
                    }
                }
            }
        }
    }

    /**
     * Returns true the first time a (session, key) pair is stored and false after that, because an
     * ignored conflict makes the insert return -1.
     */
    fun remember(
        session: String,
        key: String,
    ): Boolean =
        database.insertWithOnConflict(
            "seen",
            null,
            scopedValues("session" to session, "key" to key),
            SQLiteDatabase.CONFLICT_IGNORE,
        ) != -1L

    fun hasSeen(
        session: String,
        key: String,
    ) = database
        .rawQuery(
            "SELECT 1 FROM seen WHERE scope=? AND session=? AND key=?",
            args(session, key),
        ).use { it.moveToFirst() }

    /**
     * Compares the first prefix.length characters, so prefix "ab" matches "abc" but not "xab", and
     * % or _ have no special meaning as they would in LIKE.
     */
    fun seenCount(
        session: String,
        prefix: String,
    ): Int =
        database
            .rawQuery(
                "SELECT COUNT(*) FROM seen WHERE scope=? AND session=? AND substr(key,1,?)=?",
                args(session, prefix.length.toString(), prefix),
            ).use { it.moveToFirst();it.getInt(0) }

    fun event(
        session: String,
        id: String,
    ) {
        // The ordinal is the current highest observation seq; a repeated event keeps its first
        // ordinal because the conflict is ignored.
        database.insertWithOnConflict(
            "events",
            null,
            scopedValues("session" to session, "event" to id, "ordinal" to sequence()),
            SQLiteDatabase.CONFLICT_IGNORE,
        )
    }

    /**
     * Newest first by ordinal; events recorded while no new observation was stored share an
     * ordinal, and the query leaves their relative order open.
     */
    fun events(session: String): List<String> =
        database
            .rawQuery(
                "SELECT event FROM events WHERE scope=? AND session=? ORDER BY ordinal DESC",
                args(session),
            ).use { cursor -> val result = mutableListOf<String>();while(cursor.moveToNext())result.add(cursor.getString(0));result }

    fun called(
        session: String,
        event: String,
        at: FieldStamp,
        generation: String?,
        detail: JSONObject,
    ) {
        // The deadline starts as null until submitted sets it, and a second call for the same
        // session and event throws on the primary key.
        database.insertOrThrow(
            "pending",
            null,
            scopedValues(
                "session" to session,
                "event" to event,
                "called" to at.ns,
                "domain" to at.domain,
                "generation" to generation,
                "detail" to detail.toString(),
            ),
        )
    }

    fun submitted(
        session: String,
        event: String,
        deadline: Long,
    ) {
        database.update(
            "pending",
            values("deadline" to deadline),
            "scope=? AND session=? AND event=?",
            args(session, event),
        )
    }

    /**
     * True only if a row was deleted.
     */
    fun resolved(
        session: String,
        event: String,
    ) = database.delete(
        "pending",
        "scope=? AND session=? AND event=?",
        args(session, event),
    ) != 0

    /**
     * Returns this session's pending calls in insertion order, each tagged with how it should be
     * treated given the current generation and domain.
     */
    fun pending(
        session: String,
        generation: String?,
        domain: String,
    ): List<Pending> =
        database
            .rawQuery(
                "SELECT event, domain, deadline, generation, detail FROM pending WHERE scope=? AND session=? ORDER BY rowid",
                args(session),
            ).use { cursor ->
                val result = mutableListOf<Pending>()
                while (cursor.moveToNext()) {
                    // A call made in the current generation that has no deadline yet is left out;
                    // == on nullable strings makes a null generation match null.
                    if (cursor.isNull(2) && cursor.getString(3) == generation) continue
                    // With generation g2 and domain d: a row (g2, d, deadline 500) gives timeout
                    // with 500; a row (g1, deadline 500) gives reconnect with null. A timeout
                    // entry therefore always carries a deadline, because same-generation rows
                    // without one were skipped above.
                    result.add(
                        Pending(
                            cursor.getString(0),
                            if (cursor.getString(3) == generation && cursor.getString(1) == domain) "timeout" else "reconnect",
                            if (!cursor.isNull(2) && cursor.getString(3) == generation && cursor.getString(1) == domain) cursor.getLong(2) else null,
                            JSONObject(cursor.getString(4)),
                        ),
                    )
                }
                result
            }

    /**
     * Counts rows without a deadline from any generation, including rows that pending leaves out.
     */
    fun hasUnknown(session: String): Boolean =
        database
            .rawQuery(
                "SELECT 1 FROM pending WHERE scope=? AND session=? AND deadline IS NULL LIMIT 1",
                args(session),
            ).use { it.moveToFirst() }

    /**
     * The primary key (scope, idx) makes this overwrite the slot; idx is widened to Long because
     * values accepts only String and Long.
     */
    fun slot(
        index: Int,
        row: JSONObject,
    ) {
        database.replaceOrThrow("slots", null, scopedValues("idx" to index.toLong(), "data" to row.toString()))
    }

    fun slot(index: Int): JSONObject? =
        database
            .rawQuery(
                "SELECT data FROM slots WHERE scope=? AND idx=?",
                args(index.toString()),
            ).use { if (it.moveToFirst()) JSONObject(it.getString(0)) else null }

    /**
     * Returns the number of slots deleted in this scope.
     */
    fun resetSlots(): Int = database.delete("slots", "scope=?", args())

    /**
     * columns must name the same columns as the version 1 table, in an order that matches the
     * select in copyLegacy.
     */
    private class Table(
        val name: String,
        val columns: String,
        val definition: String,
    ) {
        fun create(database: SQLiteDatabase) {
            database.execSQL("CREATE TABLE $name (scope TEXT NOT NULL, $definition)")
        }

        fun copyLegacy(
            database: SQLiteDatabase,
            scope: String,
        ) {
            // Renaming the table moves its indexes along with it, which is why onUpgrade drops the
            // queue index first.
            database.execSQL("ALTER TABLE $name RENAME TO ${name}_v1")
            create(database)
            // The scope is bound as a constant first select value, and ORDER BY rowid inserts rows
            // in their original order, so tables without an explicit key keep their rowid order.
            database.execSQL(
                "INSERT INTO $name (scope,$columns) SELECT ?,$columns FROM ${name}_v1 ORDER BY rowid",
                arrayOf(scope),
            )
        }
    }

    private fun scopedValues(vararg fields: Pair<String, Any?>) = values("scope" to scope, *fields)

    /**
     * Only String, Long and null are accepted; any other type, such as Int, stops with an
     * IllegalStateException, which is why callers convert to Long first.
     */
    private fun values(vararg fields: Pair<String, Any?>) =
        ContentValues().apply {
            fields.forEach { (name, value) ->
                when (value) {
                    is String -> put(name, value)
                    is Long -> put(name, value)
                    null -> putNull(name)
                    else -> error("Unsupported storage type")
                }
            }
        }

    companion object {
        @Deprecated("Field storage roots are owned by FieldSession")
        const val ARCHIVE = ""
        /**
         * Order matters: onUpgrade treats the first entry as the observations table and migrates
         * the rest separately.
         */
        private val tables =
            listOf(
                Table(
                    "observations",
                    "seq,id,session,data,confirmed,attempt",
                    "seq INTEGER PRIMARY KEY, id TEXT NOT NULL, session TEXT NOT NULL, data TEXT NOT NULL,\nconfirmed INTEGER NOT NULL DEFAULT 0, attempt TEXT, UNIQUE(scope,id)",
                ),
                Table("state", "key,value", "key TEXT NOT NULL, value TEXT NOT NULL, PRIMARY KEY(scope,key)"),
                Table("evidence", "seq,data", "seq INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL"),
                Table(
                    "pending",
                    "session,event,called,domain,deadline,generation,detail",
                    "session TEXT NOT NULL, event TEXT NOT NULL, called INTEGER NOT NULL, domain TEXT NOT NULL,\ndeadline INTEGER, generation TEXT, detail TEXT NOT NULL, PRIMARY KEY(scope,session,event)",
                ),
                Table("seen", "session,key", "session TEXT NOT NULL, key TEXT NOT NULL, PRIMARY KEY(scope,session,key)"),
                Table("events", "session,event,ordinal", "session TEXT NOT NULL, event TEXT NOT NULL, ordinal INTEGER NOT NULL, PRIMARY KEY(scope,session,event)"),
                Table("slots", "idx,data", "idx INTEGER NOT NULL, data TEXT NOT NULL, PRIMARY KEY(scope,idx)"),
            )
    }

    /**
     * trigger is either timeout or reconnect; deadline is non-null only for timeout, and links
     * holds the detail stored by called.
     */
    data class Pending(val event: String, val trigger: String, val deadline: Long?, val links: JSONObject)
}
