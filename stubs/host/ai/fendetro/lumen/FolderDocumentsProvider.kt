/*
 * Test stand-in for a storage app's documents provider: one folder on disk served as the document
 * tree the system file picker hands out. A document id is the path relative to the folder ("root"
 * for the folder itself). It speaks the DocumentsContract calls DocumentFile makes (document and
 * children queries, create by `call`, open by file); Robolectric's resolver cannot drive a
 * DocumentsProvider, whose query it calls in the pre-Android-O form that class refuses.
 * `tree(dir)` registers it and answers the picked tree's Uri.
 */
package ai.fendetro.lumen

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import org.robolectric.Robolectric

class FolderDocumentsProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "host.folder.documents"
        lateinit var dir: File

        fun tree(folder: File): Uri {
            dir = folder.apply { mkdirs() }
            Robolectric.setupContentProvider(FolderDocumentsProvider::class.java, AUTHORITY)
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")
        }
    }

    private fun file(uri: Uri) = DocumentsContract.getDocumentId(uri).let { if (it == "root") dir else File(dir, it) }
    private fun idOf(f: File) = f.relativeTo(dir).path.ifEmpty { "root" }
    private fun mime(f: File) = if (f.isDirectory) Document.MIME_TYPE_DIR else "text/markdown"

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID)).apply {
            val f = file(uri)
            for (c in if (uri.lastPathSegment == "children") f.listFiles().orEmpty().sortedBy { it.name } else listOf(f))
                addRow(columnNames.map {
                    when (it) {
                        Document.COLUMN_DOCUMENT_ID -> idOf(c)
                        Document.COLUMN_DISPLAY_NAME -> c.name
                        Document.COLUMN_MIME_TYPE -> mime(c)
                        Document.COLUMN_LAST_MODIFIED -> c.lastModified()
                        Document.COLUMN_FLAGS -> Document.FLAG_SUPPORTS_WRITE or Document.FLAG_DIR_SUPPORTS_CREATE
                        else -> null
                    }
                })
        }

    /** DocumentsContract.createDocument: "android:createDocument" with the parent under "uri". */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        check(method == "android:createDocument") { "unsupported $method" }
        val parent = extras!!.getParcelable("uri", Uri::class.java)!!
        val f = File(file(parent), extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
        if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) f.mkdirs() else f.createNewFile()
        return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, idOf(f))) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun getType(uri: Uri) = mime(file(uri))
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
}
