/*
 * Holds the profile screen's state: the user and relationship, set from outside; two flags backed
 * by SavedStateHandle, so they survive process recreation; and a one-shot render event. url turns
 * the user's expanded URL into clickable text.
 */
package com.fennoria.profile_fragment_impl

import android.text.Html
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.fennoria.shared_core.lifecycle.SingleLiveEvent
import jp.quasatro.util.MyLog
import twitter4j.Relationship
import twitter4j.User

class ProfileFragmentViewModel(
    handle: SavedStateHandle,
) : ViewModel() {
    val user: MutableLiveData<User> = MutableLiveData()
    /**
     * There is no default here, so this stays null until it is set or restored.
     */
    val isHomeProfileTab: MutableLiveData<Boolean?> = handle.getLiveData("isHomeProfileTab")
    /**
     * Reads false when the saved state has no "isMe" entry.
     */
    val isMe: MutableLiveData<Boolean> = handle.getLiveData("isMe", false)
    val relationship = MutableLiveData<Relationship?>()

    val doRenderEvent = SingleLiveEvent<Unit>()

    /**
     * Returns an empty string when the user, its URL entity or its expanded URL is missing.
     */
    val url: CharSequence get() {
        if (user.value == null) {
            MyLog.ww("user value is null")
            return ""
        } else {
            val urlEntity = user.value?.urlEntity
            return if (urlEntity == null) {
                MyLog.ww("urlEntity is null")
                ""
            } else {
                val expandedURL = urlEntity.expandedURL ?: return ""
                Html.fromHtml("<a href=\"$expandedURL\">$expandedURL</a>")
            }
        }
    }
}
