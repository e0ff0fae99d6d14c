/*
 * Keeps a local SQLite store of text items keyed by uri and timestamp t, searchable through an
 * FTS4 table, plus a separate stash_seen table recording which uris have been handled. Every
 * public method is synchronized on the instance, so writes, searches and stats run one at a time.
 * search tries a full-text MATCH first, then tops up with LIKE substring matching.
 */
package ai.fendetro.lumen

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.util.HashSet

// ── On-device stash database: SQLite FTS4 ────────────────────────────
// Table `stash_fts(uri, t, text)`. Searchable via full-text index
// (tokenize=unicode61).

internal class StashDb(ctx: Context) : SQLiteOpenHelper(
    ctx, File(ctx.filesDir, "stash.db").absolutePath, null, 1
) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS stash_fts USING fts4(uri, t, text, tokenize=unicode61)")
        db.execSQL("CREATE TABLE IF NOT EXISTS stash_seen (uri TEXT PRIMARY KEY, t INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    @Synchronized
    fun isSeen(uri: String): Boolean =
        readableDatabase.rawQuery("SELECT 1 FROM stash_seen WHERE uri = ? LIMIT 1", arrayOf(uri)).use { it.moveToFirst() }

    @Synchronized
    fun markSeen(uri: String, t: Long) {
        val v = ContentValues().apply { put("uri", uri); put("t", t) }
        // CONFLICT_REPLACE on the uri primary key overwrites t instead of failing when a uri is
        // marked again.
        writableDatabase.insertWithOnConflict("stash_seen", null, v, SQLiteDatabase.CONFLICT_REPLACE)
    }

    @Synchronized
    fun put(uri: String, t: Long, text: String) {
        val db = writableDatabase
        // Any uri other than "note:" keeps a single row, replaced on each put, while "note:" rows
        // accumulate one per call; stats counts those as notes.
        if (uri != "note:") db.delete("stash_fts", "uri = ?", arrayOf(uri))
        val v = ContentValues().apply { put("uri", uri); put("t", t); put("text", text) }
        db.insert("stash_fts", null, v)
    }

    @Synchronized
    fun search(query: String, limit: Int): JSONArray {
        val out = JSONArray()
        val db = readableDatabase
        if (query.isEmpty()) {
            // An empty query lists the newest rows with text cut to 220 characters; the cast keeps
            // the ordering by t numeric.
            db.rawQuery("SELECT uri, t, text FROM stash_fts ORDER BY CAST(t AS INTEGER) DESC LIMIT ?", arrayOf(limit.toString())).use { c ->
                while (c.moveToNext()) out.put(rowJson(c.getString(0), c.getLong(1), c.getString(2).take(220)))
            }
            return out
        }
        // uri#t keys shared by both passes stop a row found by MATCH from being added again by the
        // LIKE pass.
        val seen = HashSet<String>()

        // Queries containing Han, Hiragana or Katakana skip the full-text pass and rely on LIKE
        // only.
        val hasCJK = query.contains(Regex("[\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}]"))
        if (!hasCJK) {
            val match = buildFtsQuery(query)
            // A query of only punctuation yields an empty match and skips this pass; a MATCH
            // syntax error is swallowed and the LIKE pass still runs.
            if (match.isNotEmpty()) try {
                db.rawQuery(
                    "SELECT uri, t, snippet(stash_fts, '', '', '...', 2, 24) FROM stash_fts WHERE text MATCH ? ORDER BY CAST(t AS INTEGER) DESC LIMIT ?",
                    arrayOf(match, limit.toString())
                ).use { c ->
                    while (c.moveToNext() && out.length() < limit) {
                        val u = c.getString(0); val tt = c.getLong(1)
                        if (seen.add("$u#$tt")) out.put(rowJson(u, tt, c.getString(2) ?: ""))
                    }
                }
            } catch (_: Exception) { /* malformed MATCH — LIKE fallback below */ }
        }

        // The LIKE pass runs only when MATCH returned fewer than limit rows, and stops adding at
        // limit.
        if (out.length() < limit) {
            val terms = query.split(Regex("\\s+")).filter { it.isNotBlank() }.take(5)
            if (terms.isNotEmpty()) {
                // Up to five whitespace-separated terms must all appear: "red car" gives "text
                // LIKE ? AND text LIKE ?" with "%red%", "%car%" and then the limit.
                val where = terms.joinToString(" AND ") { "text LIKE ?" }
                val args = (terms.map { "%$it%" } + limit.toString()).toTypedArray()
                db.rawQuery("SELECT uri, t, text FROM stash_fts WHERE $where ORDER BY CAST(t AS INTEGER) DESC LIMIT ?", args).use { c ->
                    while (c.moveToNext() && out.length() < limit) {
                        val u = c.getString(0); val tt = c.getLong(1); val text = c.getString(2) ?: ""
                        if (seen.add("$u#$tt")) out.put(rowJson(u, tt, makeSnippet(text, terms.first())))
                    }
                }
            }
        }
        return out
    }

    @Synchronized
    fun stats(): JSONObject {
        val db = readableDatabase
        var items = 0L; var notes = 0L; var last = 0L
        db.rawQuery("SELECT COUNT(*), COALESCE(MAX(CAST(t AS INTEGER)), 0) FROM stash_fts", null).use {
            if (it.moveToFirst()) { items = it.getLong(0); last = it.getLong(1) }
        }
        db.rawQuery("SELECT COUNT(*) FROM stash_fts WHERE uri = 'note:'", null).use {
            if (it.moveToFirst()) notes = it.getLong(0)
        }
        return JSONObject()
            .put("items", items).put("notes", notes)
            .put("last", if (last > 0) Instant.ofEpochMilli(last).toString() else JSONObject.NULL)
    }

    private fun rowJson(uri: String, t: Long, snippet: String) = JSONObject()
        .put("uri", uri)
        .put("at", Instant.ofEpochMilli(t).toString())
        .put("snippet", snippet.replace('\n', ' ').trim().take(260))

    /**
     * Splits on runs of non-letter, non-digit characters and keeps six words as prefix terms:
     * "foo-bar, baz" becomes "foo* bar* baz*", all required.
     */
    private fun buildFtsQuery(raw: String): String =
        raw.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotBlank() }
            .take(6).joinToString(" ") { "$it*" }

    private fun makeSnippet(text: String, needle: String): String {
        val idx = text.indexOf(needle, ignoreCase = true)
        if (idx < 0) return text.take(220)
        // Keeps 60 characters before the match and 140 after: idx 100, needle length 4 and text
        // length 500 give from 40 and to 244, so "..." + text[40,244) + "...".
        val from = (idx - 60).coerceAtLeast(0)
        val to = (idx + needle.length + 140).coerceAtMost(text.length)
        return (if (from > 0) "..." else "") + text.substring(from, to) + (if (to < text.length) "..." else "")
    }
}
