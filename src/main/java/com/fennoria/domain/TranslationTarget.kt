/*
 * Gathers the id, text, language and URL and media entities of a tweet or direct message into one
 * value for translation, built through the two companion factories.
 */
package com.fennoria.domain

import twitter4j.DirectMessage
import twitter4j.MediaEntity
import twitter4j.Status
import twitter4j.URLEntity

/**
 * As a data class with array fields, equals compares the arrays by reference, so equal entity
 * contents in different arrays still compare unequal.
 */
data class TranslationTarget(
    val id: Long,
    val text: String,
    val lang: String,
    val urlEntities: Array<URLEntity>,
    val mediaEntities: Array<MediaEntity>
) {
    companion object {
        /**
         * A status with a null lang gets an empty string.
         */
        fun fromStatus(status: Status): TranslationTarget {
            return TranslationTarget(
                id = status.id,
                text = status.text,
                lang = status.lang ?: "",
                urlEntities = status.urlEntities,
                mediaEntities = status.mediaEntities
            )
        }

        /**
         * The language comes from the caller, since none is read from the message.
         */
        fun fromDirectMessage(dm: DirectMessage, lang: String): TranslationTarget {
            return TranslationTarget(
                id = dm.id,
                text = dm.text,
                lang = lang,
                urlEntities = dm.urlEntities,
                mediaEntities = dm.mediaEntities
            )
        }
    }
}
