/*
 * Produces base64 JPEG data URLs from a content Uri, a file or a bitmap in memory. The work runs
 * in two stages. The first is a decode that already shrinks the image: ImageDecoder with a target
 * size on API 28 and up, or a bounds pass plus power-of-two subsampling and an EXIF rotation below
 * that. The second is toDataUrl, which converts to a software bitmap, scales to maxSide and
 * compresses. toDataUrl recycles every bitmap it is handed, so no decoded bitmap outlives a call.
 */
package ai.fendetro.lumen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Size
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

// Turns an image (content Uri, file or bitmap) into a bounded JPEG data URL.
//  * HARDWARE-config bitmaps can't be scaled or compressed -> copy to ARGB_8888 first.
//  * Legacy decodes read the bounds first and subsample, so the full image is never decoded.
//  * EXIF orientation is ignored by subsample decoders -> re-apply it.
// Decode failures (including out of memory) return null instead of throwing.
object Imaging {

    /**
     * Returns null when the Uri cannot be opened or decoded; otherwise the longer side is at most
     * maxSide.
     */
    fun jpegDataUrl(context: Context, uri: Uri, maxSide: Int, quality: Int): String? {
        val src = decode(context, uri, maxSide) ?: return null
        return toDataUrl(src, maxSide, quality)
    }

    fun jpegDataUrl(file: File, maxSide: Int, quality: Int): String? {
        val src = decode(file, maxSide) ?: return null
        return toDataUrl(src, maxSide, quality)
    }

    /**
     * The caller's bitmap is recycled by toDataUrl, so it must not be used after this call.
     */
    fun jpegDataUrl(bitmap: Bitmap, maxSide: Int, quality: Int): String = toDataUrl(bitmap, maxSide, quality)

    // Best-effort, never throws: the platform 256px thumbnail on API 29+, otherwise (or if that
    // fails) a 256px decode.
    fun thumbDataUrl(context: Context, uri: Uri): String? {
        val src = try {
            // On API 29 and up an exception from loadThumbnail falls through to the catch, which
            // tries a plain 256px decode instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) context.contentResolver.loadThumbnail(uri, Size(256, 256), null)
            else decode(context, uri, 256)
        } catch (e: Exception) { try { decode(context, uri, 256) } catch (e2: Exception) { null } }
            ?: return null
        // Thumbnails always use a 256px longest side and JPEG quality 60.
        return toDataUrl(src, 256, 60)
    }

    private fun recycleQuietly(b: Bitmap?) {
        try { if (b != null && !b.isRecycled) b.recycle() } catch (e: Exception) {}
    }

    /**
     * Recycles source and every intermediate bitmap in finally, even if compress throws. The
     * identity checks avoid recycling one bitmap twice, because software and scaleDown return
     * their input unchanged when no copy is needed. Quality is clamped, so 95 becomes 90 and 10
     * becomes 40.
     */
    private fun toDataUrl(source: Bitmap, maxSide: Int, quality: Int): String {
        val soft = software(source)
        val small = scaleDown(soft, maxSide)
        val out = ByteArrayOutputStream()
        try {
            small.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(40, 90), out)
            // NO_WRAP keeps the base64 on one line, so the data URL has no embedded newlines.
            return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } finally {
            if (small !== soft) recycleQuietly(small)
            if (soft !== source) recycleQuietly(soft)
            recycleQuietly(source)
        }
    }

    private fun software(b: Bitmap): Bitmap =
        if (b.config == Bitmap.Config.HARDWARE) b.copy(Bitmap.Config.ARGB_8888, false) ?: b else b

    /**
     * Keeps the aspect ratio. For example, 4000x3000 with maxSide 1024 gives s = 0.256 and a
     * 1024x768 result. A bitmap that already fits, or one with a zero size, is returned as is.
     */
    private fun scaleDown(src: Bitmap, maxSide: Int): Bitmap {
        val w = src.width; val h = src.height; val big = maxOf(w, h)
        if (w <= 0 || h <= 0 || big <= maxSide) return src
        val s = maxSide.toFloat() / big
        return Bitmap.createScaledBitmap(src, (w * s).toInt().coerceAtLeast(1),
            (h * s).toInt().coerceAtLeast(1), true)
    }

    /**
     * OutOfMemoryError is an Error, not an Exception, so it needs its own catch to turn a huge
     * image into null.
     */
    private fun decode(context: Context, uri: Uri, maxSide: Int): Bitmap? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) decodeModern(context, uri, maxSide)
        else decodeLegacyUri(context, uri, maxSide)
    } catch (e: OutOfMemoryError) { null } catch (e: Exception) { null }

    private fun decode(file: File, maxSide: Int): Bitmap? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) decodeModern(file, maxSide)
        else decodeLegacyFile(file, maxSide)
    } catch (e: OutOfMemoryError) { null } catch (e: Exception) { null }

    private fun decodeModern(context: Context, uri: Uri, maxSide: Int): Bitmap {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            applyTarget(decoder, info.size.width, info.size.height, maxSide)
        }
    }

    private fun decodeModern(file: File, maxSide: Int): Bitmap {
        val source = ImageDecoder.createSource(file)
        return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            applyTarget(decoder, info.size.width, info.size.height, maxSide)
        }
    }

    private fun decodeLegacyUri(context: Context, uri: Uri, maxSide: Int): Bitmap? {
        // The stream is read once into memory so the EXIF pass and both decode passes each get a
        // fresh stream over the same bytes.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        val rotation = rotationOf(ByteArrayInputStream(bytes))
        return decodeSampled(rotation, maxSide) { ByteArrayInputStream(bytes) }
    }

    private fun decodeLegacyFile(file: File, maxSide: Int): Bitmap? {
        val rotation = FileInputStream(file).use { rotationOf(it) }
        return decodeSampled(rotation, maxSide) { FileInputStream(file) }
    }

    private fun decodeSampled(rotation: Int, maxSide: Int, open: () -> InputStream?): Bitmap? {
        // The first pass reads only width and height. If it fails, outWidth stays non-positive and
        // sampleSize falls back to 1.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open()?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxSide)
        }
        // A null from the second decode means the data is not a decodable image, and the method
        // returns null.
        val bmp = open()?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        return rotate(bmp, rotation)
    }

    private fun applyTarget(decoder: ImageDecoder, w: Int, h: Int, maxSide: Int) {
        // A software allocator keeps the result usable by compress and createScaledBitmap.
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE       // never HARDWARE
        val big = maxOf(w, h)
        // The same scaling rule as scaleDown, so in the modern path the later scaleDown usually
        // finds the image already fits.
        if (w > 0 && h > 0 && big > maxSide) {
            val s = maxSide.toFloat() / big
            decoder.setTargetSize((w * s).toInt().coerceAtLeast(1), (h * s).toInt().coerceAtLeast(1))
        }
    }

    /**
     * The result is the smallest power of two that brings the longer side to at most twice
     * maxSide. For example, 4000 with maxSide 1024: 4000 > 2048 gives s = 2, and 2000 ≤ 2048 stops
     * there. scaleDown then does the exact resize.
     */
    private fun sampleSize(w: Int, h: Int, maxSide: Int): Int {
        var s = 1
        val big = maxOf(w, h)
        if (big <= 0) return 1
        while (big / s > maxSide * 2) s *= 2
        return s.coerceAtLeast(1)
    }

    private fun rotationOf(stream: InputStream): Int = try {
        // Transpose and transverse are mapped to their rotation alone, so only the mirrored
        // component is dropped. A missing tag or unreadable EXIF gives 0.
        when (ExifInterface(stream).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_TRANSVERSE, ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } catch (e: Exception) { 0 }

    private fun rotate(src: Bitmap, degrees: Int): Bitmap {
        if (degrees == 0) return src
        val m = Matrix().apply { postRotate(degrees.toFloat()) }
        // A 90 or 270 rotation swaps width and height. The source is recycled only when a new
        // bitmap was created.
        val out = Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        if (out !== src) src.recycle()
        return out
    }
}
