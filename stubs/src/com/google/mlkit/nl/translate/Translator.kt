// Stand-in for the ML Kit Translation library, which is not served here: only the members this program calls.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * The on-device models are not part of this build: downloads and translations fail.
 */
class Translator internal constructor(val options: TranslatorOptions) : AutoCloseable {
    fun downloadModelIfNeeded(): Task<Void> =
        Tasks.forException(UnsupportedOperationException("no translation models here"))

    fun translate(text: String): Task<String> =
        Tasks.forException(UnsupportedOperationException("no translation model for ${options.sourceLanguage}"))

    override fun close() {}
}

object Translation {
    @JvmStatic
    fun getClient(options: TranslatorOptions): Translator = Translator(options)
}
