package com.fennoria.shared_api

import com.fennoria.domain.InstanceName
import jp.quasatro.util.MyLogger

interface CustomEmojiPickerProvider {
    /**
     * Moves emojiName to the top of the instance's recent-emoji history, or adds it there. Does
     * file or database work, so callers run it off the main thread.
     */
    fun updateEmojiHistoryToTopOrAdd(emojiName: String, instanceName: InstanceName, logger: MyLogger)

    /**
     * The instance's recent emoji (as updateEmojiHistoryToTopOrAdd keeps them), newest first.
     */
    fun loadEmojiHistory(instanceName: InstanceName): List<String>
}
