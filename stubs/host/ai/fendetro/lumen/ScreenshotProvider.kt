/*
 * Test stand-in for the device's MediaStore images (authority "media"): rows for the screenshots
 * a test adds with `add` (id and image file), all in Pictures/Screenshots/, newest (highest id)
 * first; DATE_TAKEN is a fixed time plus the id in seconds. `add` also serves the image's bytes
 * through Robolectric's content resolver (a ParcelFileDescriptor cannot be closed on this JVM
 * without --add-opens java.base/java.io). Register it with
 * Robolectric.setupContentProvider(ScreenshotProvider::class.java, MediaStore.AUTHORITY).
 */
package ai.fendetro.lumen

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore.Images.Media
import java.io.File
import org.robolectric.Shadows.shadowOf

class ScreenshotProvider : ContentProvider() {
    companion object {
        val shots = sortedMapOf<Long, File>(compareByDescending { it })

        fun add(ctx: Context, id: Long, image: File): Uri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id).also {
            shots[id] = image
            shadowOf(ctx.contentResolver).registerInputStreamSupplier(it) { image.inputStream() }
        }
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection ?: arrayOf(Media._ID)).apply {
            for (id in shots.keys) addRow(projection.orEmpty().map {
                when (it) {
                    Media.DATE_TAKEN -> 1_700_000_000_000L + id * 1000
                    Media.DATE_ADDED -> 1_700_000_000L + id
                    Media.RELATIVE_PATH -> "Pictures/Screenshots/"
                    else -> id
                }
            })
        }
    override fun getType(uri: Uri) = "image/png"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
}
