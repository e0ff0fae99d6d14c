/*
 * Test stand-in for ML Kit's text recognizer, which cannot run under Robolectric (it needs the
 * device's on-device runtime). A Robolectric shadow of TextRecognition whose clients do real
 * recognition: each image's pixels are written to a PNG and read by Debian's tesseract OCR
 * (`apt-get install tesseract-ocr`, English data). Both the Latin and the Chinese client read with
 * it. Use: @Config(shadows = [TesseractTextRecognition::class],
 * instrumentedPackages = ["com.google.mlkit.vision.text"]).
 */
package ai.fendetro.lumen

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import java.awt.image.BufferedImage
import java.io.File
import java.lang.reflect.Proxy
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(TextRecognition::class)
class TesseractTextRecognition {
    companion object {
        @JvmStatic @Implementation
        fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer =
            Proxy.newProxyInstance(TextRecognizer::class.java.classLoader, arrayOf(TextRecognizer::class.java)) { _, m, args ->
                when {
                    m.name == "process" && args?.firstOrNull() is InputImage -> Tasks.forResult(read(args[0] as InputImage))
                    m.name == "process" -> Tasks.forException<Text>(UnsupportedOperationException("InputImage only"))
                    m.name == "getDetectorType" -> 4   // Detector.TYPE_TEXT_RECOGNITION
                    else -> null
                }
            } as TextRecognizer

        /** Runs tesseract over the image's bitmap and answers its text, without blocks. */
        private fun read(img: InputImage): Text {
            val b = img.bitmapInternal ?: error("no bitmap in the image")
            val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
            val png = File.createTempFile("ocr", ".png")
            try {
                val bi = BufferedImage(b.width, b.height, BufferedImage.TYPE_INT_RGB)
                bi.setRGB(0, 0, b.width, b.height, px, 0, b.width)
                ImageIO.write(bi, "png", png)
                val p = ProcessBuilder("tesseract", png.path, "stdout").redirectError(ProcessBuilder.Redirect.DISCARD).start()
                val out = p.inputStream.bufferedReader().readText()
                check(p.waitFor() == 0) { "tesseract failed" }
                return Text(out.trim(), emptyList<Any>())
            } finally { png.delete() }
        }
    }
}
