package com.fennoria.shared_core

import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil

/**
 * The custom font file: its path in app storage and the name the user picked it under. FontUtil
 * reads the path on its next load.
 */
object FontPathConfig {
    @get:JvmName("fontPath")
    val fontPath: String?
        get() = PrefUtil.sharedPreferences.getString(Pref.KEY_FONT_PATH, null)

    /**
     * Call form of fontPath.
     */
    fun getFontPath(): String? = fontPath

    fun getFontFilename(): String? = PrefUtil.sharedPreferences.getString(Pref.KEY_FONT_FILENAME, null)

    fun save(path: String, displayName: String) {
        PrefUtil.sharedPreferences.edit()
            .putString(Pref.KEY_FONT_PATH, path)
            .putString(Pref.KEY_FONT_FILENAME, displayName)
            .apply()
    }

    /**
     * Forgets the font; the copied file stays until the next pick replaces it.
     */
    fun clear() {
        PrefUtil.sharedPreferences.edit()
            .remove(Pref.KEY_FONT_PATH)
            .remove(Pref.KEY_FONT_FILENAME)
            .apply()
    }
}
