/*
 * Test stand-ins for two gaps in Robolectric 4.18's image decoding (legacy graphics), so that the
 * app's own decode paths run on real image bytes:
 * - FileImageDecoderShadow: the ImageDecoder shadow has no decoder for API 35's file-descriptor
 *   nCreate(FileDescriptor, long, boolean, Source), so ImageDecoder.createSource(File) decodes to
 *   nothing; this reads that file descriptor as a stream through the shadow's stream decoder.
 * - MediaBitmapShadow: Robolectric answers MediaStore.Images.Media.getBitmap with a blank 100x100
 *   stub; this decodes the image's bytes as that call did up to API 28 (openInputStream and
 *   BitmapFactory, whose shadow keeps the pixels; the ImageDecoder shadow's bitmaps are blank).
 *   ML Kit's InputImage.fromFilePath reads screenshots through it.
 * Use @Config(shadows = [FileImageDecoderShadow::class, MediaBitmapShadow::class]).
 */
package ai.fendetro.lumen

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.provider.MediaStore
import java.io.FileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageDecoder

@Implements(value = ImageDecoder::class, isInAndroidSdk = false, minSdk = 28)
class FileImageDecoderShadow : ShadowImageDecoder() {
    companion object {
        @JvmStatic @Implementation
        fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, src: ImageDecoder.Source): ImageDecoder =
            ImageDecoder_nCreateInputStream(FileInputStream(fd), ByteArray(16 * 1024), src)
    }
}

@Implements(MediaStore.Images.Media::class)
class MediaBitmapShadow {
    companion object {
        @JvmStatic @Implementation
        fun getBitmap(cr: ContentResolver, url: Uri): Bitmap =
            cr.openInputStream(url)!!.use { BitmapFactory.decodeStream(it) }
    }
}
