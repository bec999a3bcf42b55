/*
 * Holds one tab's type, account, start-up flag, auto-update flag and type-specific Param, and
 * works out from the type what the tab needs: whether its rows are stored, their TabKey, a cache
 * file name, an icon, a title and a row order. toJsonText writes every field into one flat JSON
 * object, with Param's keys next to the tab's own, and fromJson reads the same keys back with a
 * default for any missing one, so the two must keep the same key names. mType is fixed at
 * construction, while the account and the Param fields change through setters.
 */
package com.fennoria.core

import android.content.Context
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TPColor
import com.fennoria.domain.TabKey
import g3.IconDrawableSource
import g3.PauseIcon
import org.json.JSONObject

/**
 * One tab of a deck. toJsonText and fromJson are the form DeckImpl.save and DeckFactory.load
 * store it in.
 */
class PaneInfoImpl(private val mType: PaneType) : PaneInfo {

    /**
     * Made with the tab and never replaced, and getParam hands out this same object, so changes
     * made through it change the tab and its next toJsonText.
     */
    private val mParam = Param()

    /**
     * DEFAULT: the tab follows the main account.
     */
    private var mAccountIdWIN: AccountIdWIN = AccountIdWIN.DEFAULT

    /**
     * Stored under startupPane and read back as false when the key is missing.
     */
    private var mStartupPane = false

    /**
     * The interval notification job updates the home timeline by default (isAutoUpdateSupportedType
     * tells which types it can update at all).
     */
    private var mUseAutoUpdate = mType == PaneType.TW_HOME_TIMELINE

    override fun getType(): PaneType = mType

    override fun getParam(): Param = mParam

    override fun getAccountIdWIN(): AccountIdWIN = mAccountIdWIN

    override fun setAccountIdWIN(accountIdWIN: AccountIdWIN) {
        mAccountIdWIN = accountIdWIN
    }

    override fun getAccountId(): AccountId = mAccountIdWIN.accountId

    /**
     * A bare AccountId makes the tab a Twitter account's tab.
     */
    override fun setAccountId(accountId: AccountId) {
        mAccountIdWIN = accountId.withTwitterInstance
    }

    override fun removeAccountId() {
        // The tab goes back to following the main account, as a new tab does.
        mAccountIdWIN = AccountIdWIN.DEFAULT
    }

    override fun isStartupPane(): Boolean = mStartupPane

    override fun setStartupPane(startupPane: Boolean) {
        mStartupPane = startupPane
    }

    /**
     * There is no setter here, so the value changes only through the JSON that fromJson reads.
     */
    override fun getUseAutoUpdate(): Boolean = mUseAutoUpdate

    /**
     * True only for a Twitter or Mastodon home timeline tab that has no account of its own and so
     * follows the main account.
     */
    override fun isDefaultAccountHomeTab(): Boolean =
        (mType == PaneType.TW_HOME_TIMELINE || mType == PaneType.MST_HOME_TIMELINE) && mAccountIdWIN.isDefaultAccountId()

    /**
     * A type with no entry in PaneInfoPropertyCollection falls back to the help icon.
     */
    override fun getIconId(): IconDrawableSource = PaneInfoPropertyCollection[mType]?.iconId ?: PauseIcon.CIRCLED_HELP

    /**
     * Liked-order likes and the bookmark and favourite lists come in the order they were added,
     * which their ids do not follow.
     */
    override fun isKeepOrder(): Boolean =
        (mType == PaneType.TW_LIKE && mParam.isLikedOrder()) ||
            mType == PaneType.TW_BOOKMARK || mType == PaneType.MST_FAVORITE || mType == PaneType.MST_BOOKMARK

    /**
     * Rows are stored only for the types listed here, and getTabKey returns null for every other
     * type.
     */
    override fun isDBStorableType(): Boolean = when (mType) {
        PaneType.TW_HOME_TIMELINE, PaneType.TW_REPLY, PaneType.TW_USER_TWEET, PaneType.TW_LIKE,
        PaneType.TW_BOOKMARK, PaneType.TW_SEARCH, PaneType.TW_LIST, PaneType.TW_RT_OF_ME,
        PaneType.TW_QUOTED_TWEETS_OF_USER,
        PaneType.TW_DM_EVENT, PaneType.TW_DM_EVENT_THREAD_LIST, PaneType.TW_DM_EVENT_THREAD,
        PaneType.MST_HOME_TIMELINE, PaneType.MST_NOTIFICATIONS, PaneType.MST_LOCAL_TIMELINE,
        PaneType.MST_PUBLIC_TIMELINE, PaneType.MST_FAVORITE, PaneType.MST_BOOKMARK,
        PaneType.MST_USER_TOOTS, PaneType.MST_LIST -> true
        else -> false
    }

    /**
     * The key of the tab's stored rows within its account: the type with what tells two tabs of
     * that type apart (user, list, search).
     */
    override fun getTabKey(): TabKey? {
        if (!isDBStorableType()) return null
        val p = mParam
        return when (mType) {
            // Each home timeline and the DM event tabs get one fixed key per kind, so two such
            // tabs of one account share their stored rows. Any other stored type joins, with
            // underscores, its lower-cased raw value, then the screen name, the user id and list
            // id when they are not -1, and the search name. For example, a list tab with list id
            // 42 and nothing else set gets its lower-cased raw value followed by _42.
            PaneType.TW_HOME_TIMELINE -> TabKey.TW_TIMELINE
            PaneType.MST_HOME_TIMELINE -> TabKey.MST_TIMELINE
            // the thread list pages through the stored DM events and keeps its pager row with them
            PaneType.TW_DM_EVENT, PaneType.TW_DM_EVENT_THREAD_LIST -> TabKey.EVENT_DM
            PaneType.TW_USER_TWEET -> TabKey.makeMytweetTabKey(p.getScreenName())
            // The screen name is paired with the instance of the tab's account before it becomes a
            // key.
            PaneType.MST_USER_TOOTS -> TabKey.makeMstTootTabKey(p.getScreenName()?.withInstance(mAccountIdWIN.instanceName))
            else -> TabKey(
                listOfNotNull(
                    mType.rawValue.lowercase(),
                    p.getScreenName(),
                    p.getUserId().takeIf { it != -1L },
                    p.getListId().takeIf { it != -1L },
                    p.getSearchName(),
                ).joinToString("_")
            )
        }
    }

    /**
     * Only the lists tabs have a cache file, named as the lower-cased type, then an underscore and
     * the screen name when there is one, then .json. Every other type gets null.
     */
    override fun getCacheFilename(): String? = when (mType) {
        PaneType.TW_LISTS, PaneType.TW_LISTS_MEMBERSHIPS, PaneType.MST_LISTS ->
            mType.rawValue.lowercase() + (mParam.getScreenName()?.let { "_$it" } ?: "") + ".json"
        else -> null
    }

    /**
     * SELECTABLE_COLOR_INVALID means no colour was chosen, so the caller's default is used
     * instead.
     */
    override fun getColorOrDefaultIconColor(defaultColor: TPColor): TPColor =
        mParam.getColor().let { if (it == TPColor.SELECTABLE_COLOR_INVALID) defaultColor else it }

    /**
     * A saved search or a list shows its own name.
     */
    override fun getDefaultPageTitle(context: Context): String =
        mParam.getSearchName() ?: mParam.getListName()
        ?: PaneInfoPropertyCollection[mType]?.let { context.getString(it.titleResId) } ?: ""

    /**
     * The account is written as its id and its instance name under two keys, and fromJson builds
     * the AccountIdWIN again from those two keys.
     */
    override fun toJsonText(): String = JSONObject().apply {
        put("type", mType.rawValue)
        put("accountId", mAccountIdWIN.accountId.value)
        put("instanceName", mAccountIdWIN.instanceName.rawValue)
        put("startupPane", mStartupPane)
        put("useAutoUpdate", mUseAutoUpdate)
        // Param's keys go into this same object, so none of them may be type, accountId,
        // instanceName, startupPane or useAutoUpdate, or one value would overwrite the other.
        mParam.putTo(this)
    }.toString()

    /**
     * Type-specific settings; -1 and null stand for "not set". The setters that PaneInfo.Param
     * lacks are for whoever builds a tab.
     */
    class Param : PaneInfo.Param {
        private var mScreenName: ScreenName? = null
        private var mUserId = -1L
        private var mStatusId = -1L
        private var mSearchTargetStatusId = -1L
        private var mColorId = -1L
        // Means no colour was chosen until setColor or a stored colour sets one.
        private var mColor = TPColor.SELECTABLE_COLOR_INVALID
        private var mListId = -1L
        private var mListName: String? = null
        private var mSearchName: String? = null
        // the saved search a search tab was made from
        private var mSearchId = -1L
        private var mSearchQuery: String? = null
        private var mInitialSearchText: String? = null
        // isKeepOrder reads this only for like tabs.
        private var mLikedOrder = false
        // loadTargetDeck sets it on the extra user-tweets tab that it adds after the tweets tab
        // when SHOW_MEDIA_TAB is true.
        private var mUserTweetMediaTab = false

        override fun getScreenName(): ScreenName? = mScreenName
        fun setScreenName(screenName: ScreenName?) { mScreenName = screenName }
        override fun getUserId(): Long = mUserId
        fun setUserId(userId: Long) { mUserId = userId }
        override fun getStatusId(): Long = mStatusId
        fun setStatusId(statusId: Long) { mStatusId = statusId }
        override fun getSearchTargetStatusId(): Long = mSearchTargetStatusId
        fun setSearchTargetStatusId(statusId: Long) { mSearchTargetStatusId = statusId }
        override fun getColorId(): Long = mColorId
        fun setColorId(colorId: Long) { mColorId = colorId }
        override fun getColor(): TPColor = mColor
        fun setColor(color: TPColor) { mColor = color }
        override fun getListId(): Long = mListId
        override fun setListId(listId: Long) { mListId = listId }
        override fun getListName(): String? = mListName
        override fun setListName(listName: String?) { mListName = listName }
        override fun getSearchName(): String? = mSearchName
        override fun setSearchName(searchName: String?) { mSearchName = searchName }
        override fun setSearchId(searchId: Long) { mSearchId = searchId }
        override fun setSearchQuery(searchQuery: String?) { mSearchQuery = searchQuery }
        override fun getInitialSearchText(): String? = mInitialSearchText
        fun setInitialSearchText(text: String?) { mInitialSearchText = text }
        override fun isLikedOrder(): Boolean = mLikedOrder
        override fun setLikedOrder(likedOrder: Boolean) { mLikedOrder = likedOrder }
        override fun isUserTweetMediaTab(): Boolean = mUserTweetMediaTab
        fun setUserTweetMediaTab(mediaTab: Boolean) { mUserTweetMediaTab = mediaTab }

        internal fun putTo(json: JSONObject) {
            // putOpt leaves a null value out, so an unset screen name or another unset text has no
            // key at all, and readFrom reads it back as null.
            json.putOpt("screenName", mScreenName?.rawValue)
            // Ids are always written, -1 included, so a stored -1 and a missing key read back the
            // same.
            json.put("userId", mUserId)
            json.put("statusId", mStatusId)
            json.put("searchTargetStatusId", mSearchTargetStatusId)
            json.put("colorId", mColorId)
            // The colour is stored as its int value, and readFrom wraps that value in TPColor
            // again.
            json.put("color", mColor.value)
            json.put("listId", mListId)
            json.putOpt("listName", mListName)
            json.putOpt("searchName", mSearchName)
            json.put("searchId", mSearchId)
            json.putOpt("searchQuery", mSearchQuery)
            json.putOpt("initialSearchText", mInitialSearchText)
            json.put("likedOrder", mLikedOrder)
            json.put("userTweetMediaTab", mUserTweetMediaTab)
        }

        internal fun readFrom(json: JSONObject) {
            // Each field gets a value here, so fields that the JSON lacks go back to null, -1 or
            // false, the same unset values the fields start with.
            mScreenName = json.optStringOrNull("screenName")?.let { ScreenName(it) }
            mUserId = json.optLong("userId", -1)
            mStatusId = json.optLong("statusId", -1)
            mSearchTargetStatusId = json.optLong("searchTargetStatusId", -1)
            mColorId = json.optLong("colorId", -1)
            mColor = TPColor(json.optInt("color", TPColor.SELECTABLE_COLOR_INVALID.value))
            mListId = json.optLong("listId", -1)
            mListName = json.optStringOrNull("listName")
            mSearchName = json.optStringOrNull("searchName")
            mSearchId = json.optLong("searchId", -1)
            mSearchQuery = json.optStringOrNull("searchQuery")
            mInitialSearchText = json.optStringOrNull("initialSearchText")
            mLikedOrder = json.optBoolean("likedOrder", false)
            mUserTweetMediaTab = json.optBoolean("userTweetMediaTab", false)
        }
    }

    companion object {
        /**
         * A type this version does not know becomes INVALID, which the deck filters drop.
         */
        fun fromJson(jsonText: String): PaneInfo {
            val json = JSONObject(jsonText)
            val type = PaneType.values().find { it.rawValue == json.optString("type") } ?: PaneType.INVALID
            return PaneInfoImpl(type).also {
                // A missing accountId reads back as the default id and a missing instanceName as
                // Twitter, so such a tab follows the main account.
                it.mAccountIdWIN = AccountIdWIN(
                    AccountId(json.optLong("accountId", AccountId.DEFAULT_ID)),
                    InstanceName(json.optString("instanceName", InstanceName.twitter.rawValue))
                )
                it.mStartupPane = json.optBoolean("startupPane", false)
                // When the key is missing, the value set by the constructor is kept, which is true
                // only for a Twitter home timeline.
                it.mUseAutoUpdate = json.optBoolean("useAutoUpdate", it.mUseAutoUpdate)
                it.mParam.readFrom(json)
            }
        }

        /**
         * isNull is true both for a missing key and for a JSON null, so in either case the result
         * is null and optString is not called.
         */
        private fun JSONObject.optStringOrNull(name: String): String? =
            if (isNull(name)) null else optString(name)
    }
}
