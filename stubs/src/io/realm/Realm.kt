// Stand-in for the Realm database library (io.realm), whose native library loads only on Android
// devices: only the members this program calls. It opens no database; it only knows where the
// default realm file lives, so the program can report its size and delete it.
package io.realm

import android.content.Context

import java.io.File

class Realm private constructor() {
    companion object {
        private var defaultConfiguration: RealmConfiguration? = null

        /**
         * Sets the default configuration: the file "default.realm" in the app's files directory.
         */
        @JvmStatic
        @Synchronized
        fun init(context: Context) {
            if (defaultConfiguration == null) {
                defaultConfiguration = RealmConfiguration(File(context.filesDir, "default.realm").path)
            }
        }

        /**
         * Null until init has run.
         */
        @JvmStatic
        fun getDefaultConfiguration(): RealmConfiguration? = defaultConfiguration

        /**
         * Deletes the realm file of the configuration with its lock file and management folder.
         * True when nothing of it is left.
         */
        @JvmStatic
        fun deleteRealm(configuration: RealmConfiguration): Boolean {
            val file = File(configuration.path)
            File(configuration.path + ".lock").delete()
            File(configuration.path + ".management").deleteRecursively()
            return !file.exists() || file.delete()
        }
    }
}

/**
 * Where a realm file lives.
 */
class RealmConfiguration(val path: String)
