/*
 * Builds the rows of a tap menu for a tweet-like entity: user rows, hashtag rows and link or media
 * rows, each added to the passed IconAlertDialogBuilder with a main action and often a right-icon
 * sub action. Every user row goes through addUserIconItem, which finds a User from the argument,
 * then the in-memory cache by screen name, then a profile cache file. One screen-name set, kept in
 * mData and shared by addUserMenu, addUserItems and addMentionUsers, stops a user being listed
 * twice across calls on the same delegate. addURLMediaItems keeps its own local set instead, so
 * quoted-tweet and media links are not repeated as plain URL rows.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.app.Activity
import android.content.Context
import com.fennoria.core.AppCache
import com.fennoria.core.ui.adapter.RendererDelegate
import com.fennoria.db_api.DBCache
import com.fennoria.domain.FuncColor
import com.fennoria.domain.LabelColor
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameUser
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.IconItem
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.getId
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.R
import jp.quasatro.util.MyLog
import twitter4j.EntitySupport
import twitter4j.Status
import twitter4j.User
import twitter4j.UserMentionEntity

/**
 * Every action reaches the activity, the presenters and dialog closing through the fragment f.
 */
class ClickMenuDelegate(val f: PagerFragmentImpl) {
    /**
     * Lives as long as this delegate and is only ever added to, so a name recorded by one add call
     * is skipped by every later call on the same instance.
     */
    private val mData = ClickMenuData()

    private fun addMentionUsers(ab: IconAlertDialogBuilder, entitys: Array<UserMentionEntity>) {
        entitys.forEach {
            val screenName = it.screenName
            if (!mData.userScreenNamesHash.contains(screenName)) {
                // Has no User object, so addUserIconItem has to look the profile up in the caches.
                val screenNameUser = ScreenNameUser(ScreenName(screenName), it.id, null)
                mData.userScreenNamesHash.add(screenName)
                addUserMenuWithRightIconByScreenNameUser(ab, screenNameUser)
            }
        }
    }

    /**
     * Finds the profile image in order: the given user, then DBCache by screen name, then the
     * profile cache file for the tab's account. It returns the new item so the caller can attach a
     * right icon.
     */
    private fun addUserIconItem(
        ab: IconAlertDialogBuilder,
        activity: Activity, screenName: ScreenName, userId: Long,
        userMayNull: User?,
        mainAction: () -> Unit,
    ): IconItem {
        // 「@screenName」行を追加し、クリックコールバックを登録する
        var user = userMayNull
        if (user == null) {
            user = DBCache.sUserCacheByScreenName.get(screenName)
            if (user == null) {
                // A user loaded from the file is stored in DBCache, so the next row for this name
                // is served from memory.
                user = RendererDelegate.loadProfileCacheFile(activity, f.getTabAccountId(), screenName)
                if (user != null) {
                    DBCache.sUserCacheByScreenName.put(screenName, user)
                }
            }
        }

        val label = "@$screenName"
        // Label and menu colors are keyed by userId, so rows built from a URL with id -1L all
        // share whatever color that id maps to.
        val menuColorLast = LabelColor.getUserColorOrDefaultMenuColor(userId, FuncColor.view)
        val iconItem = ab.addMenu(label, TPIcons.profile.icon, menuColorLast) { mainAction() }
        iconItem.leftLabelColor = LabelColor.getUserColor(userId)
        iconItem.leftIconUrl = ProfileImage.getUrlByQualitySetting(user)
        iconItem.leftIconRounded = TPConfig.useRoundedThumbnail.value
        return iconItem
    }

    /**
     * The main tap opens the user timeline and closes the dialog; the right icon opens the user
     * sub menu and does not close the dialog from here.
     */
    private fun addUserMenuWithRightIconByScreenNameUser(
        ab: IconAlertDialogBuilder,
        screenNameUser: ScreenNameUser
    ) {

        val iconItem = addUserIconItem(
            ab,
            f.requireActivity(),
            screenNameUser.screenName,
            screenNameUser.userId,
            screenNameUser.user,
        ) {
            // ユーザー情報主アクション実行
            MyLog.dd("click: -> [" + screenNameUser.screenName + "]")
            ShowUserTimelinePresenter(f).showUserTimeline(screenNameUser)
            f.safeCloseCurrentDialog()
        }
        iconItem.setRightIcon {
            // ユーザー情報サブアクション実行
            MyLog.dd("right icon click -> [" + screenNameUser.screenName + "]")
            ShowUserSubMenuPresenter(f).showUserSubMenu(screenNameUser)
        }
    }

    /**
     * Adds one row per hashtag with no deduplication, so a tag that appears twice gives two rows.
     * Tapping a row opens the hashtag search, and its right icon opens the hashtag sub menu.
     */
    fun addHashtagItems(ab: IconAlertDialogBuilder, entity: EntitySupport) {
        for (hashtagEntity in entity.hashtagEntities) {
            val hashtag = hashtagEntity.text
            val iconItem = ab.addMenu("#$hashtag", TPIcons.searchHashtag) {
                ShowHashtagSearchActivityPresenter(f).showHashtagSearchActivity(hashtag)
            }
            iconItem.setRightIcon {
                ShowHashtagSubActionMenuPresenter(f).showHashtagMenu(hashtag)
            }
        }
    }

    /**
     * Works in three passes: it adds the quoted-tweet link, then marks media URLs, then adds URL
     * entities not yet handled, then adds a row per media entity. handledUrls only filters the
     * URL-entity pass.
     */
    fun addURLMediaItems(ab: IconAlertDialogBuilder, entitySupport: EntitySupport) {
        val handledUrls = mutableSetOf<String>()

        // Without the activity, no link or media row is added at all.
        val fennoRiaActivity = f.fennoRiaActivity ?: return

        val status = entitySupport
        // Only a Status can carry a quoted-tweet permalink, so other entity types skip straight to
        // the media and URL passes.
        if (status is Status) {
            // check quoted tweet
            status.quotedStatusPermalink?.let { quotedStatusPermalink ->
                val urlLambda: (() -> Unit) = {
                    // メイン実行
                    quotedStatusPermalink.expandedURL?.let { quotedTweetExpandedURL ->
                        // ツイートに飛ぶ or 外部ブラウザ起動
                        MediaUrlPresenterImpl.openTweetOrExternalBrowser(
                            fennoRiaActivity,
                            f,
                            quotedTweetExpandedURL
                        )

                        // ポップアップを閉じる
                        f.safeCloseCurrentDialog()
                    }
                }
                // The right-icon URL sub menu is only offered when Chrome Custom Tabs are enabled;
                // otherwise the row has a main action only.
                if (fennoRiaActivity.isEnableChromeCustomTabs) {
                    val iconItem = ab.addMenu(
                        quotedStatusPermalink.displayURL,
                        TPIcons.twitter
                    ) { urlLambda() }
                    iconItem.setRightIcon {
                        // URLのサブ実行
                        quotedStatusPermalink.expandedURL?.let { quotedTweetExpandedURL ->
                            val useCaseProvider =
                                f.fennoRiaActivity?.mainUseCaseProvider
                                    ?: return@setRightIcon
                            // f.fennoRiaActivity is read again at click time, so if it is gone by
                            // then the tap does nothing.
                            useCaseProvider.showUrlSubMenu(
                                fennoRiaActivity, quotedTweetExpandedURL
                            ) {
                                f.safeCloseCurrentDialog()
                            }
                        }
                    }
                } else {
                    ab.addMenu(quotedStatusPermalink.displayURL, TPIcons.twitter) { urlLambda() }
                }

                // quoted tweet URLも既に処理したので、登録済みURLとしてマークしておく
                val quotedTweetExpandedURL = quotedStatusPermalink.expandedURL
                // Marked so that a URL entity pointing at the same quoted tweet is not listed
                // again as a plain link.
                handledUrls.add(quotedTweetExpandedURL)
            }
        }

        // Media expanded URLs are marked first, so the URL entity that links to the media page is
        // skipped below.
        val medias = entitySupport.getMediaEntities()
        for (media in medias) {
            // 画像URLを登録済みURLとしてマークする
            val expandedUrl = media.expandedURL
            handledUrls.add(expandedUrl)
        }


        // The three actions are shared by all rows: the sub menu leaves the dialog open, while
        // opening media or the browser closes it.
        val showMediaUrlSubMenuAction: (url: String) -> Unit = { url ->
            ShowMediaUrlSubMenuPresenter(f).show(status, url)
        }
        val openMediaUrlAction: (url: String) -> Unit = { url ->
            f.mediaUrlPresenter.openMedia(f, status, url)
            f.safeCloseCurrentDialog()
        }
        val urlClickAction: (url: String) -> Unit = { url ->
            fennoRiaActivity.openExternalBrowser(url)
            f.safeCloseCurrentDialog()
        }

        val mediaUrlDispatcher = f.mediaUrlDispatcher

        // URLs
        val urlEntities = entitySupport.urlEntities
        for (us in urlEntities) {

            // add url menu
            val expandedUrl = us.expandedURL
            MyLog.dd("url menu[$expandedUrl]")

            // 登録済みURL(イメージURL)はスキップ
            if (handledUrls.contains(us.expandedURL)) {
                MyLog.dd("skip url[" + us.expandedURL + "]")
                continue
            }


            // The non-blocking type lookup decides the row: the two movie types get a preview row
            // with a sub menu, EX_BROWSER gets a link row with a favicon, and old GIFs get a
            // preview row without a sub menu.
            val mediaUrlType = mediaUrlDispatcher
                .getMediaUrlType_NonBlocking(us.expandedURL)
            when (mediaUrlType) {
                MediaUrlType.MOVIE_INTERNAL_BROWSER,
                MediaUrlType.MOVIE_INTERNAL_PLAYER -> {
                    // video manager
                    ab.addMenu(us.displayURL, TPIcons.previewVideo) {
                        // メイン実行
                        openMediaUrlAction(us.expandedURL)
                    }
                        .setRightIcon {
                            // サブ実行
                            showMediaUrlSubMenuAction(us.expandedURL)
                        }
                }
                // This row is opened through openMediaUrlAction (the media presenter), not through
                // urlClickAction.
                MediaUrlType.EX_BROWSER -> {
                    ab.addMenu(us.displayURL, TPIcons.viewUrl) {
                        // メイン実行
                        openMediaUrlAction(us.expandedURL)
                    }.apply {
                        faviconBaseUrl = us.expandedURL
                    }
                }
                MediaUrlType.OFFICIAL_OLD_GIF -> {
                    ab.addMenu(us.displayURL, TPIcons.previewVideo) {
                        openMediaUrlAction(us.expandedURL)
                    }
                }
                else -> {
                    // For types not matched above, a URL the dispatcher still treats as media gets
                    // a picture row; any other URL opens in the external browser.
                    if (mediaUrlDispatcher.isMediaUrl(us.expandedURL)) {
                        // イメージ系URL（開くアクションをコール）
                        ab.addMenu(us.displayURL, TPIcons.picture) {
                            // メイン実行
                            openMediaUrlAction(us.expandedURL)
                        }.setRightIcon {
                            // サブ実行
                            showMediaUrlSubMenuAction(us.expandedURL)
                        }
                    } else {
                        // Custom Tabsに飛ぶ or 外部ブラウザに飛ぶ
                        val iconItem = if (fennoRiaActivity.isEnableChromeCustomTabs) {
                            ab.addMenu(us.displayURL, TPIcons.viewUrl) {
                                // メイン実行
                                urlClickAction(us.expandedURL)
                            }.setRightIcon {
                                // サブ実行
                                val useCaseProvider =
                                    f.fennoRiaActivity?.mainUseCaseProvider
                                        ?: return@setRightIcon
                                useCaseProvider.showUrlSubMenu(
                                    fennoRiaActivity, us.expandedURL
                                ) {
                                    f.safeCloseCurrentDialog()
                                }
                            }
                        } else {
                            ab.addMenu(us.displayURL, TPIcons.viewUrl) {
                                urlClickAction(us.expandedURL)
                            }
                        }
                        // Both the Custom Tabs row and the plain row get the favicon from the
                        // expanded URL.
                        iconItem.apply {
                            faviconBaseUrl = us.expandedURL
                        }
                    }
                }
            }

            // 処理済みURLとしてマークする
            val expandedURL = us.expandedURL
            // Marked after its row is added, so a later URL entity with the same expanded URL is
            // skipped.
            handledUrls.add(expandedURL)
        }


        // medias
        val medias2 = entitySupport.getMediaEntities()
        // Media rows are added even though their expanded URLs are in handledUrls, since that set
        // only filters URL entities.
        for (media2 in medias2) {
            MyLog.dd("media url menu[" + media2.expandedURL + "]")
            val imageUrl = media2.mediaURLHttps
            // Complemented media are looked up by the entity's id, so getRenderVideoEntity can
            // also match video data held in AppCache.
            val complementedMedias = AppCache.getComplementedMedias(entitySupport.getId())
            val videoMedia = mediaUrlDispatcher.getRenderVideoEntity(
                imageUrl,
                entitySupport.getMediaEntities(), complementedMedias
            )
            // A non-null video entity means this image URL belongs to an animated GIF or video, so
            // it gets a preview-video row.
            if (videoMedia != null) {
                // GIFアニメ or 動画系URL
                MyLog.dd(" -> animated_gif or video")

                // video manager
                ab.addMenu(media2.displayURL, TPIcons.previewVideo) {
                    // メイン実行
                    openMediaUrlAction(imageUrl)
                }.setRightIcon {
                    // サブ実行
                    showMediaUrlSubMenuAction(imageUrl)
                }
            } else {
                if (mediaUrlDispatcher.isMediaUrl(imageUrl)) {
                    // イメージ系URL

                    MyLog.dd(" -> media url")
                    // Unlike the other rows, the title is the full HTTPS media URL, and the same
                    // URL is shown as the left thumbnail.
                    val menuTitle = imageUrl

                    ab.addMenu(menuTitle, TPIcons.picture) {
                        // メイン実行
                        openMediaUrlAction(imageUrl)
                    }.setRightIcon { /* サブ実行 */
                        showMediaUrlSubMenuAction(imageUrl)
                    }.apply {
                        leftIconUrl = imageUrl
                    }
                } else {
                    // その他URL（media情報はあるものの、video entityではない）

                    MyLog.dd(" -> other url")

                    // Media that is neither video nor a recognised media URL still opens through
                    // the media action, without a sub menu.
                    ab.addMenu(media2.displayURL, TPIcons.picture) {
                        // メイン実行
                        openMediaUrlAction(imageUrl)
                    }
                }
            }
        }
    }

    /**
     * Adds rows in a fixed order: the main user, mentions, the retweeter, the quoted author, the
     * first status-URL author, then the list action. Because names are deduplicated, the first
     * source to add a name decides its position.
     */
    fun addUserItems(ab: IconAlertDialogBuilder, user: User?, entity: EntitySupport, status: Status?) {
        //-----------------------------------------------------------------------
        // ユーザー系
        //-----------------------------------------------------------------------
        addUserMenu(ab, user)

        // for mentions

        val userMentionEntities = entity.getUserMentionEntities()
        addMentionUsers(ab, userMentionEntities)


        // for retweet user
        if (status != null) {
            // For a retweet, status.user is the retweeting account, which can differ from the main
            // user passed in.
            if (status.isRetweet) {
                if (null != status.user) {
                    val screenName = status.user.screenName
                    if (!mData.userScreenNamesHash.contains(screenName)) {
                        // 今回初めて追加する場合のみ都度側にコールバック付きで追加するようでいく
                        val screenNameUser = ScreenNameUser(status.user)
                        mData.userScreenNamesHash.add(screenName)
                        addUserMenuWithRightIconByScreenNameUser(ab, screenNameUser)
                    }
                }
            }
        }

        // for quoted status
        if (status != null) {
            // The quoted status is read from the retweeted status when there is one, so retweets
            // of quote tweets also list the quoted author.
            val retweetedStatusOrStatus = status.getRetweetedStatusOrStatus()
            val quotedStatus = retweetedStatusOrStatus.quotedStatus
            if (quotedStatus != null) {
                // The !! throws if a quoted status comes without a user.
                val quotedUser = quotedStatus.user!!
                val screenName = quotedUser.screenName
                if (!mData.userScreenNamesHash.contains(screenName)) {
                    // 今回初めて追加する場合のみ都度側にコールバック付きで追加するようでいく
                    mData.userScreenNamesHash.add(screenName)
                    addUserMenuWithRightIconByScreenNameUser(ab, ScreenNameUser(quotedUser))
                }
            }
        }

        // add screen name from URLs
        for (us in entity.urlEntities) {
            val expandedURL = us.expandedURL
            // Only URLs that yield a screen name count; others are skipped by continue.
            val screenName = TwitterUrlUtil.extractScreenNameFromStatusUrl(expandedURL)
                    ?: continue

            if (!mData.userScreenNamesHash.contains(screenName)) {
                // 今回初めて追加する場合のみ都度側にコールバック付きで追加するようでいく
                mData.userScreenNamesHash.add(screenName)
                // The user id is unknown here, so -1L is passed and the profile must be found by
                // screen name.
                val screenNameUser = ScreenNameUser(ScreenName(screenName), -1L, null)
                addUserMenuWithRightIconByScreenNameUser(ab, screenNameUser)
            }

            // 発見した最初の1件のみ追加する
            break
        }


        // Lists Member
        if (user != null) {
            // Lists Member用の「リストに追加する」メニュー表示
            ab.addMenu(R.string.menu_add_list, TPIcons.addToList) {
                // Offered only for the main user passed in, not for mentioned, retweeting or
                // quoted users.
                ListMemberPresenter(f).addListMember(user)
            }
        }
    }

    /**
     * Does nothing for a null user. It adds the row before recording the name and never checks the
     * set, so calling it twice, or after the same name came in through another path, adds a
     * duplicate row.
     */
    fun addUserMenu(ab: IconAlertDialogBuilder, user: User?) {
        if (user == null) {
            return
        }
        val screenName = user.screenName
        addUserMenuWithRightIconByScreenNameUser(ab, ScreenNameUser(user))
        mData.userScreenNamesHash.add(screenName)
    }

    /**
     * HashSet<String> compares names exactly, so the same name in a different letter case counts
     * as a new user.
     */
    inner class ClickMenuData {
        var userScreenNamesHash = HashSet<String>()
    }
}
