/*
 * Declares the factory for building Intents that open the app's screens, along with a call that
 * sets the image viewer activity's enabled state. Most members are abstract. The default methods
 * first get a base intent from createMainActivityIntentForMastodon or from the AccountId-based
 * createMainActivityIntent, then add string-keyed extras such as TARGET_DATA, LIST_ID and
 * LIST_NAME. The screen that receives the intent must read these same keys.
 */
package com.fennoria.shared_api

import android.content.Context
import android.content.Intent
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.DeckType
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import mastodon4j.api.entity.MstList
import twitter4j.User

interface ActivityProvider {
    fun createImageViewerActivityIntent(context: Context, imageViewerMediaParam: ImageViewerMediaParam): Intent
    fun createMoviePlayerActivityIntent(context: Context, url: String, movieUrl: String, title: String): Intent
    fun createNetworkWaterfallChartActivity(context: Context, createdAt: Long): Intent
    fun createInternalClassicBrowserIntent(context: Context, url: String, browserUrl: String?): Intent
    fun createTextSelectorActivityIntent(context: Context, text: String): Intent
    fun createLoginActivityIntent(context: Context, defaultInstanceName: String): Intent
    fun createLoginToMastodonActivityIntent(context: Context): Intent
    fun createOAuth2ActivityIntent(context: Context): Intent
    fun createOAuthActivityIntent(context: Context, useBrowser: Boolean, defaultInstanceName: String): Intent
    fun createMessageComposeActivityIntent(context: Context?, accountId: AccountId, recipientScreenName: ScreenName, recipientId: Long, replyToMessageId: Long): Intent
    fun createCustomEmojiPickerActivityIntent(context: Context, instanceName: InstanceName): Intent
    fun createTweetComposeActivityIntent(context: Context?, accountId: AccountId): Intent
    fun createTootComposeActivityIntent(context: Context, accountIdWIN: AccountIdWIN): Intent
    fun createMainActivityIntent(context: Context): Intent
    fun createMainActivityIntentForMastodon(context: Context, deckType: DeckType, accountIdWIN: AccountIdWIN): Intent
    /**
     * The input goes under TARGET_DATA. When an initial tab title is given, it goes under the
     * BROWSE_URL key.
     */
    fun createMainActivityIntentForMastodonSearch(context: Context, paneAccountId: AccountIdWIN, input: String, initialTabTitle: String? = null): Intent {
        // Builds the base intent for the MST_SEARCH deck, tied to the pane's account. The extras
        // below are added to this same instance.
        val intent = createMainActivityIntentForMastodon(context, DeckType.MST_SEARCH, accountIdWIN = paneAccountId)
        intent.putExtra("TARGET_DATA", input)
        // When initialTabTitle is null, the BROWSE_URL extra is not added at all.
        initialTabTitle?.let {
            intent.putExtra("BROWSE_URL", initialTabTitle)
        }
        return intent
    }
    /**
     * The two list builders put the same LIST_ID and LIST_NAME extras and differ only in DeckType:
     * MST_LIST here, MST_LIST_MEMBER in the next one.
     */
    fun createMainActivityIntentForMstList(context: Context, accountIdWIN: AccountIdWIN, list: MstList): Intent {
        val intent = createMainActivityIntentForMastodon(context, DeckType.MST_LIST, accountIdWIN)
        intent.putExtra("LIST_ID", list.id)
        // LIST_NAME is filled from the list's title.
        intent.putExtra("LIST_NAME", list.title)
        return intent
    }

    fun createMainActivityIntentForMstListMember(context: Context, accountIdWIN: AccountIdWIN, list: MstList): Intent {
        val intent = createMainActivityIntentForMastodon(context, DeckType.MST_LIST_MEMBER, accountIdWIN)
        intent.putExtra("LIST_ID", list.id)
        intent.putExtra("LIST_NAME", list.title)
        return intent
    }
    fun createMainActivityIntentForMstLocalTimeline(context: Context, instanceNameRawValue: String): Intent {
        // Uses the AccountId overload with AccountId.DEFAULT instead of a Mastodon account. The
        // instance is passed only as the raw string in TAB_INSTANCE_NAME.
        return createMainActivityIntent(context, DeckType.MST_LOCAL_TIMELINE, AccountId.DEFAULT)
            .also { it.putExtra("TAB_INSTANCE_NAME", instanceNameRawValue) }
    }
    fun createMainActivityIntentForUser(context: Context, accountId: AccountId, screenName: ScreenName?, showProfile: Boolean): Intent {
        val intent = createMainActivityIntent(context, DeckType.USERTIMELINE, accountId)
        // SHOW_PROFILE is always set, whether true or false.
        intent.putExtra("SHOW_PROFILE", showProfile)
        // With a null screenName the key is still put, holding a null String.
        intent.putExtra("TARGET_DATA", screenName?.rawValue)
        return intent
    }
    fun createMainActivityIntentForTweet(context: Context, accountId: AccountId, tweetId: Long): Intent
    fun createMainActivityMediaOnlyUserTimelineIntent(context: Context, accountId: AccountId, user: User?, screenName: ScreenName): Intent
    fun createMainActivityIntentForToot(context: Context, deckType: DeckType, accountIdWIN: AccountIdWIN, statusId: Long): Intent
    fun createRestartActivityIntent(context: Context): Intent
    fun createTweetSelectActivityIntent(context: Context, firstVisiblePosition: Int, positionY: Int, showFollowCount: Boolean): Intent
    fun createConfigActivityIntent(context: Context, configType: Int = 1): Intent
    fun createListEditActivityIntent(context: Context, listId: Long): Intent
    fun createMstListEditActivityIntent(context: Context, listId: Long, accountIdWIN: AccountIdWIN): Intent
    /**
     * The local-timeline and user default methods above are built on this AccountId-keyed
     * overload.
     */
    fun createMainActivityIntent(context: Context, deckType: DeckType, tabKeyId: AccountId): Intent
    fun setImageViewerActivityEnabledState(context: Context, enable: Boolean)
}
