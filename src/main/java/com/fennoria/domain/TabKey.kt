/*
 * Wraps a tab's string key, printed bare by toString, and builds fixed or account-suffixed keys.
 */
package com.fennoria.domain

data class TabKey(val value: String) {

    override fun toString(): String {
        return value
    }

    companion object {
        val TW_TIMELINE = TabKey("timeline")
        val MST_TIMELINE = TabKey("mst_timeline")
        val EVENT_DM = TabKey("event_dm")

        fun makeMstTootTabKey(win: ScreenNameWIN?): TabKey {
            // A null win gives the plain "mst_tweet"; otherwise screenName and instanceName are
            // appended, each after an underscore.
            return if(win == null) TabKey("mst_tweet")
                else TabKey("mst_tweet_${win.screenName}_${win.instanceName}")
        }
        fun makeMytweetTabKey(name: ScreenName?): TabKey {
            return if(name == null) TabKey("mytweet")
                else TabKey("mytweet_$name")
        }
    }
}
