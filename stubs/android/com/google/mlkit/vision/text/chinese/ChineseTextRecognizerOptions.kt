/*
 * STAND-IN: com.google.mlkit:text-recognition-chinese is not served, so this small class stands in
 * for its options. It carries the Chinese language option to TextRecognition.getClient; no Chinese
 * model ships with it, so a recognizer built from it fails at process() and Stash falls back to the
 * Latin recognizer, as its code already does when the Chinese pass fails.
 */
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import java.util.concurrent.Executor

class ChineseTextRecognizerOptions private constructor(private val executor: Executor?) :
    TextRecognizerOptionsInterface {
    class Builder {
        private var executor: Executor? = null
        fun setExecutor(e: Executor) = apply { executor = e }
        fun build() = ChineseTextRecognizerOptions(executor)
    }

    override fun getLoggingEventId() = 0
    override fun getLoggingLanguageOption() = TextRecognizerOptionsInterface.LATIN_AND_CHINESE
    override fun getConfigLabel() = "chinese"
    override fun getLanguageHint() = "zh"
    override fun getLoggingLibraryName() = "text-recognition-chinese"
    override fun getLoggingLibraryNameForOptionalModule() = "text-recognition-chinese"
    override fun getModuleId() = "text-recognition-chinese"
    override fun getExecutor(): Executor? = executor
    override fun getIsThickClient() = true
}
