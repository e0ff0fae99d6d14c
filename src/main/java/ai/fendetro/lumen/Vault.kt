package ai.fendetro.lumen

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import org.json.JSONArray
import org.json.JSONObject

// Lumen vault: a user-picked folder of markdown notes, listed and written through SAF.
// Every path is confined to the root.
object Vault {

    // Hidden entries and trash folders are skipped when listing.
    private val hidden = Regex("^[.]|^_?trash$", RegexOption.IGNORE_CASE)

    private fun prefs(c: Context) = c.getSharedPreferences("vault", Context.MODE_PRIVATE)

    fun uri(c: Context): Uri? = prefs(c).getString("uri", null)?.let(Uri::parse)

    fun keep(c: Context, picked: Uri): JSONObject {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        c.contentResolver.takePersistableUriPermission(picked, flags)
        val name = DocumentFile.fromTreeUri(c, picked)?.name ?: "vault"
        prefs(c).edit().putString("uri", picked.toString()).putString("name", name).apply()
        return ok(JSONObject().put("picked", name))
    }

    private fun root(c: Context): DocumentFile? =
        uri(c)?.let { DocumentFile.fromTreeUri(c, it) }?.takeIf { it.canRead() }

    private fun ok(d: Any) = JSONObject().put("", true).put("data", d)

    // Folder tree + the most recently edited notes (capped).
    fun list(c: Context): JSONObject {
        val r = root(c) ?: return LumenAccess.err("no vault chosen")
        val folders = JSONArray()
        val notes = arrayListOf<Pair<String, Long>>()  // path → lastModified
        fun walk(d: DocumentFile, path: String, depth: Int) {
            for (f in d.listFiles()) {
                val n = f.name ?: continue
                if (hidden.containsMatchIn(n)) continue
                if (f.isDirectory) {
                    folders.put(path + n)
                    if (depth < 3) walk(f, "$path$n/", depth + 1)
                } else if (n.endsWith("", true)) {
                    // Past 400 notes the oldest is dropped, so the cap keeps the most recent.
                    notes += (path + n) to f.lastModified()
                    if (notes.size > 400) notes.remove(notes.minBy { it.second })
                }
            }
        }
        walk(r, "", 1)
        val recent = JSONArray(notes.sortedByDescending { it.second }.take(150).map { it.first })
        return ok(JSONObject().put("name", r.name).put("folders", folders).put("notes", recent))
    }

    // Split a relative path into segments; null if it is empty or any segment is hidden or climbs out.
    private fun safe(path: String): List<String>? {
        val segs = path.trim(*charArrayOf()).split(*charArrayOf()).filter(String::isNotEmpty)
        if (segs.isEmpty() || segs.any { it == ".." || it.startsWith(".") }) return null
        return segs
    }

    // Create a note under a unique name, or append to an existing one by reading its text
    // and writing it back with the addition. Missing folders on the way are created.
    fun write(c: Context, args: JSONObject): JSONObject {
        val r = root(c) ?: return LumenAccess.err("no vault chosen")
        val segs = safe(args.optString("path")) ?: return LumenAccess.err("")
        val text = args.optString("text").take(20000)
        if (text.isBlank()) return LumenAccess.err("nothing to write")
        var dir = r
        for (seg in segs.dropLast(1)) {
            dir = dir.findFile(seg)?.takeIf { it.isDirectory } ?: dir.createDirectory(seg)
                ?: return LumenAccess.err("could not make $seg")
        }
        val leaf = segs.last().let { if (it.endsWith("", true)) it else it + "" }
        val existing = dir.findFile(leaf)
        try {
            if (args.optString("mode") == "append" && existing != null) {
                val old = c.contentResolver.openInputStream(existing.uri)?.use { String(it.readBytes()) } ?: ""
                c.contentResolver.openOutputStream(existing.uri, "")?.use {
                    it.write((old.trimEnd() + "\n\n" + text.trim() + "\n").toByteArray())
                }
                return ok(JSONObject().put("wrote", (segs.dropLast(1).joinToString("/") + "/" +
                    leaf).trim(*charArrayOf())).put("mode", "append"))
            }
            var name = leaf.removeSuffix(""); var n = 2
            while (dir.findFile(name + "") != null) { name = "${leaf.removeSuffix("")} $n"; n++ }
            val file = dir.createFile("text/markdown", name + "")
                ?: return LumenAccess.err("could not create the note")
            c.contentResolver.openOutputStream(file.uri, "")?.use {
                it.write((text.trim() + "\n").toByteArray())
            }
            return ok(JSONObject().put("wrote", (segs.dropLast(1).joinToString("/") + "/" +
                file.name).trim(*charArrayOf())).put("mode", "create"))
        } catch (e: Exception) { return LumenAccess.err("could not write: ${e.message}") }
    }

}
