package com.fennoria.core.util

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract

/**
 * The folder path a document-tree Uri stands for, to show to the user: "primary:DCIM/x" is the
 * shared storage's DCIM/x, any other volume "ID:path" is /storage/ID/path.
 */
object DocumentTreeUriConverter {
    @Suppress("UNUSED_PARAMETER")
    fun getFullPathFromTreeUri(treeUri: Uri, context: Context?): String? {
        val documentId = try {
            DocumentsContract.getTreeDocumentId(treeUri)
        } catch (e: IllegalArgumentException) {
            return null
        }
        val volume = documentId.substringBefore(':')
        val path = documentId.substringAfter(':', "")
        val root = if (volume == "primary") Environment.getExternalStorageDirectory().absolutePath else "/storage/$volume"
        return if (path.isEmpty()) root else "$root/$path"
    }
}
