// Stand-in for the Firebase Analytics library, which is not served here: only the members this
// program calls. Nothing is sent anywhere: logged events are dropped.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {

    @Suppress("UNUSED_PARAMETER")
    fun logEvent(name: String, params: Bundle?) {
    }

    object Event {
        const val LOGIN = "login"
        const val SELECT_ITEM = "select_item"
        const val TUTORIAL_BEGIN = "tutorial_begin"
        const val TUTORIAL_COMPLETE = "tutorial_complete"
    }

    object Param {
        const val METHOD = "method"
        const val ITEM_LIST_ID = "item_list_id"
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
