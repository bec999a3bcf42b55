/*
 * Holds the mutable rendering options that a TimelineAdapter reads through its config property.
 * Every field has a default, so a fresh instance works unchanged.
 */
package com.fennoria.timeline_renderer_api

import android.text.Html

import com.fennoria.domain.AccountId

@Suppress("MemberVisibilityCanBePrivate")
class TimelineAdapterConfig {
    var mImageGetter: Html.ImageGetter? = null
    var mImageGetterForEmojiReactions: Html.ImageGetter? = null
    var disableRetweets: Boolean = false
    var mediaOnlyMode = false
    var onRowClickListeners: TimelineAdapter.OnRowClickListeners? = null
    var showFollowCount: Boolean = false
    var showMutualFollowMark: Boolean = false
    var showSelection: Boolean = false
    /**
     * Holds AccountId.DEFAULT until a caller assigns the signed-in account.
     */
    var myUserId: AccountId = AccountId.DEFAULT
    var enableMute: Boolean = true
    var showEditedHistoryInfo: Boolean = true
}
