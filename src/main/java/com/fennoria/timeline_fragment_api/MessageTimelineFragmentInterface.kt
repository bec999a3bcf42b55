package com.fennoria.timeline_fragment_api

import android.content.Context
import twitter4j.User

/**
 * The DM page: the user of a message from its memory, else loaded from the stored raw data.
 */
interface MessageTimelineFragmentInterface {
    fun getOrLoadUser(context: Context, id: Long): User?
}
