/*
 * Builds and restores the ordered list of panes (a Deck) for an account's home screen.
 * getDefaultHome gives a starting set for each service and edition. getHomeAvailablePanes adds
 * extra Twitter panes to it and narrows it by edition. The two filters rebuild a deck in place,
 * keeping only allowed pane types in their original order. load reads the JSON text that
 * DeckImpl.save writes to shared preferences and passes it to loadFromJson, and loadOrDefaultDeck
 * falls back to the default set when nothing usable was stored.
 */
package com.fennoria.core

import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Deck
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.main_usecase_api.EditionDetector
import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import org.json.JSONArray
import org.json.JSONException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DeckFactory(
    private val logger: MyLogger
) : KoinComponent {
    /**
     * Koin resolves this lazily on first use, and only getDefaultHome and getHomeAvailablePanes
     * read it.
     */
    private val editionDetector by inject<EditionDetector>()

    // 「検索限定版」で許可されているタブのみを残す
    fun filterSearchEditionAvailableTabs(deck: Deck) {
        logger.dd("「検索限定版」のため許可されているタブのみに制限する[${deck.getSize()}]")

        // copy
        val infoList = DeckImpl()
        // Take a snapshot of the entries first, because the next step empties the same deck that
        // the loop below refills.
        deck.copyTo(infoList)

        // clear
        deck.value.clear()

        // Kept panes are re-added in their original relative order, and index is the position in
        // the snapshot, used only in the removal log. A type in neither group matches no branch
        // and is dropped with no log line. Example: [TW_HOME_TIMELINE, TW_SEARCH,
        // MST_HOME_TIMELINE, TW_LISTS] becomes [TW_SEARCH, TW_LISTS], and removals are logged for
        // indexes 0 and 2.
        for ((index, info) in infoList.value.withIndex()) {
            when (info.type) {
                // search edition OK
                PaneType.TW_SEARCH,
                PaneType.TW_SEARCH_USER,
                PaneType.TW_TREND,
                PaneType.TW_BLOCKS,
                PaneType.TW_QUOTED_TWEETS_OF_TWEET,
                PaneType.TW_RT_USERS,

                PaneType.TW_LISTS,
                PaneType.TW_LIST,
                PaneType.TW_LIST_MEMBER,
                PaneType.TW_LIST_SUBSCRIBERS,
                PaneType.TW_PROFILE,
                PaneType.TW_CONVERSATION,
                PaneType.TW_COLOR_LABEL_MEMBER,

                PaneType.TW_SEARCH_EDITION_HOME -> {
                    deck.add(info)
                }

                // 全タブ対象から除外
                PaneType.MST_BLOCKS,
                PaneType.MST_SUGGESTED_USERS,
                PaneType.MST_LIST_MEMBER,
                PaneType.MST_CONVERSATION,
                PaneType.MST_TREND,
                PaneType.MST_SEARCH,
                PaneType.MST_BOOKMARK,
                PaneType.MST_PROFILE,
                PaneType.MST_LISTS,
                PaneType.MST_LIST,
                PaneType.MST_EMOJI_REACTIONS,

                PaneType.TW_HOME_TIMELINE,
                PaneType.TW_REPLY,
                PaneType.TW_USER_TWEET,
                PaneType.TW_LIKE,
                PaneType.TW_BOOKMARK,
                PaneType.TW_DM_EVENT,
                PaneType.TW_DM_EVENT_THREAD_LIST,
                PaneType.TW_DM_EVENT_THREAD,
                PaneType.TW_LISTS_MEMBERSHIPS,
                PaneType.TW_FOLLOW,
                PaneType.TW_FOLLOWER,

                PaneType.MST_HOME_TIMELINE,
                PaneType.MST_USER_TOOTS,
                PaneType.MST_NOTIFICATIONS,
                PaneType.MST_LOCAL_TIMELINE,

                PaneType.MST_FOLLOW,
                PaneType.MST_FOLLOWER,

                PaneType.MST_PUBLIC_TIMELINE,

                PaneType.MST_FAVORITE,
                PaneType.MST_USER_PINNED_TOOTS,

                PaneType.TW_RT_OF_ME,
                PaneType.TW_QUOTED_TWEETS_OF_USER,
                PaneType.INVALID -> {
                    logger.dd("[$index] 削除: " + info.getDefaultPageTitle(MyContext.context))
                    // pass
                }
            }
        }
    }

    // 「ぞーぺん」で許可されているタブのみを残す
    fun filterZonePaneAvailableTabs(deck: Deck) {
        logger.dd("「ぞーぺん」のため許可されているタブのみに制限する[${deck.getSize()}]")

        // copy
        val infoList = DeckImpl()
        deck.copyTo(infoList)

        // clear
        deck.value.clear()

        // The mirror of the filter above: this keeps the MST_ types listed and drops the TW_ types
        // and INVALID. For example, [TW_SEARCH, MST_LIST, MST_TREND] becomes [MST_LIST,
        // MST_TREND], and a removal is logged for index 0.
        for ((index, info) in infoList.value.withIndex()) {
            when (info.type) {
                // zone OK
                PaneType.MST_HOME_TIMELINE,
                PaneType.MST_USER_TOOTS,
                PaneType.MST_NOTIFICATIONS,
                PaneType.MST_LOCAL_TIMELINE,
                PaneType.MST_PUBLIC_TIMELINE,

                PaneType.MST_BLOCKS,
                PaneType.MST_SUGGESTED_USERS,
                PaneType.MST_LISTS,
                PaneType.MST_SEARCH,
                PaneType.MST_BOOKMARK,
                PaneType.MST_PROFILE,
                PaneType.MST_TREND,
                PaneType.MST_FAVORITE,
                PaneType.MST_LIST,
                PaneType.MST_LIST_MEMBER,
                PaneType.MST_CONVERSATION,
                PaneType.MST_EMOJI_REACTIONS,
                PaneType.MST_USER_PINNED_TOOTS,

                PaneType.MST_FOLLOW,
                PaneType.MST_FOLLOWER -> {
                    deck.add(info)
                }

                // 全タブ対象から除外
                PaneType.TW_HOME_TIMELINE,
                PaneType.TW_REPLY,
                PaneType.TW_USER_TWEET,
                PaneType.TW_LIKE,
                PaneType.TW_BOOKMARK,
                PaneType.TW_DM_EVENT,
                PaneType.TW_DM_EVENT_THREAD_LIST,
                PaneType.TW_DM_EVENT_THREAD,
                PaneType.TW_LISTS_MEMBERSHIPS,
                PaneType.TW_FOLLOW,
                PaneType.TW_FOLLOWER,
                PaneType.TW_RT_OF_ME,
                PaneType.TW_QUOTED_TWEETS_OF_USER,

                PaneType.TW_SEARCH,
                PaneType.TW_SEARCH_USER,
                PaneType.TW_TREND,
                PaneType.TW_BLOCKS,
                PaneType.TW_QUOTED_TWEETS_OF_TWEET,
                PaneType.TW_RT_USERS,

                PaneType.TW_LISTS,
                PaneType.TW_LIST,
                PaneType.TW_LIST_MEMBER,
                PaneType.TW_LIST_SUBSCRIBERS,
                PaneType.TW_PROFILE,
                PaneType.TW_CONVERSATION,
                PaneType.TW_COLOR_LABEL_MEMBER,

                PaneType.TW_SEARCH_EDITION_HOME,

                PaneType.INVALID -> {
                    logger.dd("[$index] 削除: " + info.getDefaultPageTitle(MyContext.context))
                    // pass
                }
            }
        }
    }

    /**
     * Mastodon gives 11 panes ending in MST_PUBLIC_TIMELINE. Twitter under isついぺんリサーチ() gives 4:
     * TW_SEARCH, TW_SEARCH_EDITION_HOME, TW_TREND and TW_LISTS. Any other Twitter edition gives
     * 12, or 13 when debug mode adds TW_DM_EVENT.
     */
    fun getDefaultHome(serviceType: ServiceType): Deck {
        val infoList = DeckImpl()

        // Each branch adds all its panes but the last one itself and yields that last pane as the
        // when value. This outer add then appends it, so the yielded pane always ends up at the
        // end of the deck.
        infoList.add(
            when (serviceType) {
                ServiceType.Twitter -> {
                    if (editionDetector.editionType.isついぺんリサーチ()) {
                        infoList.add(PaneInfoImpl(PaneType.TW_SEARCH))
                        infoList.add(PaneInfoImpl(PaneType.TW_SEARCH_EDITION_HOME))
                        infoList.add(PaneInfoImpl(PaneType.TW_TREND))
                        PaneInfoImpl(PaneType.TW_LISTS)
                    } else {
                        infoList.add(PaneInfoImpl(PaneType.TW_TREND))
                        infoList.add(PaneInfoImpl(PaneType.TW_SEARCH))
                        infoList.add(PaneInfoImpl(PaneType.TW_PROFILE))
                        infoList.add(PaneInfoImpl(PaneType.TW_HOME_TIMELINE))
                        infoList.add(PaneInfoImpl(PaneType.TW_REPLY))
                        infoList.add(PaneInfoImpl(PaneType.TW_USER_TWEET))
                        infoList.add(PaneInfoImpl(PaneType.TW_LIKE))
                        infoList.add(PaneInfoImpl(PaneType.TW_BOOKMARK))
                        infoList.add(PaneInfoImpl(PaneType.TW_DM_EVENT_THREAD_LIST))
                        // TW_DM_EVENT is offered only while TkConfig.debugMode is set.
                        if (TkConfig.debugMode.value) {
                            infoList.add(PaneInfoImpl(PaneType.TW_DM_EVENT))
                        }
                        infoList.add(PaneInfoImpl(PaneType.TW_LISTS))
                        infoList.add(PaneInfoImpl(PaneType.TW_RT_OF_ME))
                        PaneInfoImpl(PaneType.TW_QUOTED_TWEETS_OF_USER)
                    }
                }
                ServiceType.Mastodon -> {
                    infoList.add(PaneInfoImpl(PaneType.MST_TREND))
                    infoList.add(PaneInfoImpl(PaneType.MST_SEARCH))
                    infoList.add(PaneInfoImpl(PaneType.MST_LISTS))
                    infoList.add(PaneInfoImpl(PaneType.MST_BOOKMARK))
                    infoList.add(PaneInfoImpl(PaneType.MST_FAVORITE))
                    infoList.add(PaneInfoImpl(PaneType.MST_PROFILE))
                    infoList.add(PaneInfoImpl(PaneType.MST_USER_TOOTS))
                    infoList.add(PaneInfoImpl(PaneType.MST_HOME_TIMELINE))
                    infoList.add(PaneInfoImpl(PaneType.MST_NOTIFICATIONS))
                    infoList.add(PaneInfoImpl(PaneType.MST_LOCAL_TIMELINE))
                    PaneInfoImpl(PaneType.MST_PUBLIC_TIMELINE)
                }
                else -> return infoList
            }
        )

        return infoList
    }

    /**
     * Starts from getDefaultHome, appends four more Twitter panes, then applies the edition
     * filter. Under isついぺんリサーチ(), a Twitter deck ends as its 4 defaults plus TW_SEARCH_USER and
     * TW_BLOCKS, since TW_FOLLOW and TW_FOLLOWER are filtered out. A Mastodon deck ends empty,
     * because that filter drops every MST_ type it names.
     */
    fun getHomeAvailablePanes(serviceType: ServiceType): Deck {
        val infoList = getDefaultHome(serviceType)

        when (serviceType) {
            ServiceType.Twitter -> {
                infoList.add(PaneInfoImpl(PaneType.TW_FOLLOW))
                infoList.add(PaneInfoImpl(PaneType.TW_FOLLOWER))
                infoList.add(PaneInfoImpl(PaneType.TW_SEARCH_USER))
                infoList.add(PaneInfoImpl(PaneType.TW_BLOCKS))
            }
            ServiceType.Mastodon -> {
                // nothing
            }
        }

        // 「検索限定版」のため許可されているタブのみに制限する
        if (editionDetector.editionType.isついぺんリサーチ()) {
            filterSearchEditionAvailableTabs(infoList)
        }

        return infoList
    }

    companion object {
        // カラムをjsonデータから変換する
        fun loadFromJson(deck: Deck, paneInfoJson: String) {
            // Cleared before parsing, so the deck ends up holding only entries from this text,
            // whatever happens below.
            deck.value.clear()
            try {
                // Expects a JSON array whose items are each one pane's own JSON text, as
                // DeckImpl.toJsonText writes them. A JSONException is logged and ends parsing.
                // Text that is not a valid array leaves the deck empty, and a failure at item 2
                // keeps items 0 and 1.
                val infoJsonArray = JSONArray(paneInfoJson)
                for (i in 0 until infoJsonArray.length()) {
                    val infoJsonText = infoJsonArray.getString(i)
                    val info = PaneInfoImpl.fromJson(infoJsonText)
                    deck.add(info)
                }
            } catch (e: JSONException) {
                MyLog.e(e)
            }
        }

        // ブックマークタブの増設(追加のみ)
        fun addBookmarkTabAfterLikeTab(deck: Deck) {
            // ブックマークタブの挿入位置を探す
            val likeTabIndex = deck.value.indexOfFirst { it.type == PaneType.TW_LIKE }

            // ブックマークタブの挿入実行
            if (likeTabIndex == -1) {
                // いいねタブが無かったので末尾にブックマークタブを追加
                deck.add(PaneInfoImpl(PaneType.TW_BOOKMARK))
            } else {
                // いいねタブの後にブックマークタブを追加
                deck.value.add(likeTabIndex + 1, PaneInfoImpl(PaneType.TW_BOOKMARK))
            }

            // With [TW_HOME_TIMELINE, TW_LIKE, TW_LISTS], the bookmark goes in at index 2, before
            // TW_LISTS. With no TW_LIKE, it is appended at the end. No check is made for an
            // existing TW_BOOKMARK, so each call inserts another one.
            MyLog.dd("ブックマークタブ追加")
        }
    }

    /**
     * Reads the text stored under "HomePaneinfoJson_" plus the id's toStringWithoutTwitterInstance
     * form. A missing key gives a new empty deck rather than null.
     */
    fun load(accountIdWIN: AccountIdWIN): Deck {
        val jsonText = PrefUtil.getSharedPreferences()
            .getString("HomePaneinfoJson_" + accountIdWIN.toStringWithoutTwitterInstance(), null)
        if (jsonText == null) {
            return DeckImpl()
        }

        val deck = DeckImpl()
        loadFromJson(deck, jsonText)
        return deck
    }

    /**
     * A missing key, unparsable text and a stored empty array all give an empty deck, and all
     * three fall back to getDefaultHome. The fallback is returned without being saved.
     */
    fun loadOrDefaultDeck(accountIdWIN: AccountIdWIN, serviceType: ServiceType): Deck =
        load(accountIdWIN).let {
            if (it.isEmpty()) getDefaultHome(serviceType)
            else it
        }
}
