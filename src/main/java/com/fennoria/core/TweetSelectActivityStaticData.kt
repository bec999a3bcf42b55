package com.fennoria.core

import com.fennoria.db_api.listdata.ListData
import java.util.LinkedList

/**
 * The timeline rows handed to TweetSelectActivity (too many for an intent); the page fills it
 * right before starting the activity.
 */
object TweetSelectActivityStaticData {
    val sStatusList = LinkedList<ListData>()
}
