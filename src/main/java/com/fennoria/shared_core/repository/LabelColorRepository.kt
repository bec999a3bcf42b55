package com.fennoria.shared_core.repository

import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.LabelColor
import jp.quasatro.util.MyLogger

/**
 * Reads and writes the colour labels (LabelColor) in the preferences.
 */
class LabelColorRepository(private val logger: MyLogger) {

    /**
     * Loads once per process unless force is set.
     */
    fun load(force: Boolean) {
        synchronized(LabelColorRepository::class.java) {
            if (loaded && !force) {
                logger.dd("already loaded")
                return
            }
            LabelColor.load(PrefUtil.sharedPreferences)
            loaded = true
        }
    }

    fun saveUsers() {
        LabelColor.saveUsers()
    }

    companion object {
        private var loaded = false
    }
}
