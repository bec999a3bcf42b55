// Stand-in for the ML Kit common library, which is not served here: only the members this program calls.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

interface RemoteModel

/**
 * No model is ever downloaded in this build, so the set of downloaded models is always empty.
 */
class RemoteModelManager private constructor() {
    fun <T : RemoteModel> getDownloadedModels(clazz: Class<T>): Task<Set<T>> = Tasks.forResult(emptySet())

    companion object {
        private val instance = RemoteModelManager()

        @JvmStatic
        fun getInstance(): RemoteModelManager = instance
    }
}
