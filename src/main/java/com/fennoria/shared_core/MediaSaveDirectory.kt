package com.fennoria.shared_core

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/**
 * Where media is saved: a plain directory path, or a Storage Access Framework tree URI when
 * isSAFUri.
 */
class MediaSaveDirectory(val value: String, val isSAFUri: Boolean) {

    /**
     * The picked SAF tree; null when the URI gives no tree.
     */
    fun toPickedDir(context: Context): DocumentFile? {
        return DocumentFile.fromTreeUri(context, toUri())
    }

    fun toUri(): Uri = Uri.parse(value)

    /**
     * The raw value, so a plain path can be used in string templates as a directory.
     */
    override fun toString(): String = value
}
