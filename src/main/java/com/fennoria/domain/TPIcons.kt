/*
 * Maps named UI actions, states and markers to glyphs from the g3 icon sets (PauseIcon,
 * RefreshIcon, BrandIcon, SymbolIcon), usually paired with a color from TPColor, FuncColor,
 * LabelColor or the current Theme. Most entries return an IconWithColor, a few expose a bare
 * IconDrawableSource, and one returns an Android drawable resource id. Entries written as custom
 * getters build a new IconWithColor on every read, so their color expressions are evaluated again
 * each time. Entries delegated to lazy are built once on first read and then shared. Stored
 * properties are set in declaration order when the object is first loaded.
 */
package com.fennoria.domain

import g3.BrandIcon
import g3.IconDrawableSource
import g3.PauseIcon
import g3.RefreshIcon
import g3.SymbolIcon

/**
 * The object declares only vals, so it keeps no mutable state of its own. Each entry is separate,
 * so changing one entry's glyph or color never changes another, even where two entries resolve to
 * the same pair.
 */
object TPIcons {

    /**
     * Built once on first read and then returned to every caller, so COLOR_GRAY is read only at
     * that first access. Kotlin's default lazy mode is synchronized, so concurrent first reads
     * still produce one instance.
     */
    val unknownIcon by lazy { IconWithColor(PauseIcon.CIRCLED_HELP, TPColor.COLOR_GRAY) }

    /**
     * From here the getter form builds a fresh IconWithColor on each read, so callers must not
     * rely on reference identity between two reads of the same entry.
     */
    val accounts: IconWithColor
        get() = IconWithColor(PauseIcon.USERS, FuncColor.config)
    /**
     * adFree and subscription both resolve to BAG with COLOR_GREEN. They are separate entries, so
     * either can change without touching the other.
     */
    val adFree: IconWithColor
        get() = IconWithColor(PauseIcon.BAG, TPColor.COLOR_GREEN)
    /**
     * Add and remove pairs share a glyph and differ in color. For example, addBookmark and
     * deleteBookmark both use BOOKMARK, with FuncColor.twitterAction here and
     * FuncColor.twitterActionDelete there.
     */
    val addBookmark: IconWithColor
        get() = IconWithColor(PauseIcon.BOOKMARK, FuncColor.twitterAction)
    val addButton: IconWithColor
        get() = IconWithColor(PauseIcon.CIRCLED_PLUS, FuncColor.config)
    /**
     * The counterpart removeFavorite changes the glyph to STAR_EMPTY as well as switching to the
     * delete color.
     */
    val addFavorite: IconWithColor
        get() = IconWithColor(PauseIcon.STAR, FuncColor.twitterAction)
    /**
     * addToHomeTab and addToList use the same ADD_TO_LIST glyph and differ only in color: config
     * here, twitterAction in addToList.
     */
    val addToHomeTab: IconWithColor
        get() = IconWithColor(PauseIcon.ADD_TO_LIST, FuncColor.config)
    val addToList: IconWithColor
        get() = IconWithColor(PauseIcon.ADD_TO_LIST, FuncColor.twitterAction)
    val addUser: IconWithColor
        get() = IconWithColor(PauseIcon.ADD_USER, FuncColor.config)
    val app: IconWithColor
        get() = IconWithColor(PauseIcon.COG, FuncColor.share)
    /**
     * No color is passed, so the color comes from IconWithColor's own default for its second
     * parameter. attached uses the same glyph with an explicit COLOR_BLUE.
     */
    val attach: IconWithColor
        get() = IconWithColor(PauseIcon.ATTACH)
    val attached: IconWithColor
        get() = IconWithColor(PauseIcon.ATTACH, TPColor.COLOR_BLUE)
    val autoUpdates: IconWithColor
        get() = IconWithColor(PauseIcon.CLOCK, FuncColor.DEFAULT_STREAMING)
    val block: IconWithColor
        get() = IconWithColor(PauseIcon.BLOCK, FuncColor.twitterActionDelete)
    val camera: IconWithColor
        get() = IconWithColor(PauseIcon.CAMERA, FuncColor.view)
    /**
     * cancel and transparent both pair STOP with COLOR_TRANSPARENT.
     */
    val cancel: IconWithColor
        get() = IconWithColor(PauseIcon.STOP, TPColor.COLOR_TRANSPARENT)
    val cancelAttach: IconWithColor
        get() = IconWithColor(PauseIcon.ERASE, TPColor.COLOR_RED1)
    val changeListName: IconWithColor
        get() = IconWithColor(PauseIcon.LIST, FuncColor.config)
    val clearConfig: IconWithColor
        get() = IconWithColor(PauseIcon.TRASH, TPColor.COLOR_RED1)
    val config: IconWithColor
        get() = IconWithColor(PauseIcon.TOOLS, FuncColor.config)
    val conversation: IconWithColor
        get() = IconWithColor(PauseIcon.CHAT, FuncColor.view)
    /**
     * Glyphs from RefreshIcon, BrandIcon and SymbolIcon are passed to the same IconWithColor
     * constructor as PauseIcon glyphs, so entries can mix sets freely.
     */
    val copy: IconWithColor
        get() = IconWithColor(RefreshIcon.COPY, FuncColor.config)

    val createList: IconWithColor
        get() = IconWithColor(PauseIcon.LIST, FuncColor.twitterAction)

    val database: IconWithColor
        get() = IconWithColor(PauseIcon.DATABASE, FuncColor.config)
    /**
     * debugInfo and debugMenu use FuncColor.twiccaDebug, while debugText uses FuncColor.config.
     */
    val debugInfo: IconWithColor
        get() = IconWithColor(PauseIcon.INFO, FuncColor.twiccaDebug)

    val debugMenu: IconWithColor
        get() = IconWithColor(PauseIcon.FLAG, FuncColor.twiccaDebug)
    val debugText: IconWithColor
        get() = IconWithColor(PauseIcon.TEXT_DOC, FuncColor.config)
    val delete: IconWithColor
        get() = IconWithColor(PauseIcon.TRASH, FuncColor.twitterActionDelete)
    val deleteAccount: IconWithColor
        get() = IconWithColor(PauseIcon.ERASE, FuncColor.twitterActionDelete)
    val deleteBookmark: IconWithColor
        get() = IconWithColor(PauseIcon.BOOKMARK, FuncColor.twitterActionDelete)
    val deleteRetweet: IconWithColor
        get() = IconWithColor(PauseIcon.RETWEET, FuncColor.twitterActionDelete)
    val dm: IconWithColor
        get() = IconWithColor(PauseIcon.MAIL, FuncColor.twitterAction)
    val download: IconWithColor
        get() = IconWithColor(PauseIcon.DOWNLOAD, FuncColor.view)
    val editColorLabel: IconWithColor
        get() = IconWithColor(PauseIcon.PENCIL, FuncColor.config)
    val editList: IconWithColor
        get() = IconWithColor(PauseIcon.PENCIL, FuncColor.twitterAction)
    val editPictureOrVideo: IconWithColor
        get() = IconWithColor(PauseIcon.PENCIL, FuncColor.view)

    /**
     * Unlike its neighbours, this returns an Int resource id from the generated R class rather
     * than an IconWithColor. It can only be used by code that accepts drawable resource ids.
     */
    val emojiReactionDrawableRes: Int
        get() = R.drawable.twemoji_1f603

    val event: IconWithColor
        get() = IconWithColor(RefreshIcon.BELL, FuncColor.config)
    val filter: IconWithColor
        get() = IconWithColor(RefreshIcon.FILTER, TPColor.ICON_DEFAULT_COLOR)
    val folder: IconWithColor
        get() = IconWithColor(PauseIcon.FOLDER, TPColor.COLOR_GREEN)
    val followOnMastodon: IconWithColor
        get() = IconWithColor(PauseIcon.FORWARD, FuncColor.twitterAction)
    /**
     * follow and unfollow both use BrandIcon.TWITTER and differ only in color. followOnMastodon
     * and unfollowOnMastodon likewise share FORWARD.
     */
    val follow: IconWithColor
        get() = IconWithColor(BrandIcon.TWITTER, FuncColor.twitterAction)
    /**
     * followed, following and mutualFollow all use COLOR_ORANGE and differ only in glyph: REPLY,
     * FORWARD and REFRESH. The account* entries near the end use a separate orange set:
     * RIGHT_THIN, LEFT_THIN and EXCHANGE.
     */
    val followed: IconWithColor
        get() = IconWithColor(PauseIcon.REPLY, TPColor.COLOR_ORANGE)
    val following: IconWithColor
        get() = IconWithColor(PauseIcon.FORWARD, TPColor.COLOR_ORANGE)

    /**
     * This reads checkIcon, which is declared further down. That works only because a getter runs
     * after the object has finished initializing. A stored property here would read checkIcon
     * before its initializer had run.
     */
    val galleryImageSelected: IconWithColor
        get() = IconWithColor(checkIcon, TPColor.COLOR_LIGHTGREEN)
    val guide: IconWithColor
        get() = IconWithColor(PauseIcon.HELP, FuncColor.config)
    /**
     * As with galleryImageSelected, this must stay a getter or a lazy, because hashtagIcon is
     * assigned only on the next line.
     */
    val hashtag: IconWithColor
        get() = IconWithColor(hashtagIcon)
    /**
     * This bare glyph is shared by hashtag, muteHashtag, searchHashtag, tweetByHashtag and
     * hashtagLiveTweet, which differ only in color. Changing it here changes all five.
     */
    val hashtagIcon: SymbolIcon = SymbolIcon.HASH

    /**
     * hiddenList and publicList use the same NUMBERED_LIST glyph with COLOR_RED1 and
     * ICON_DEFAULT_COLOR. listsConfig and tabCustomize both resolve to NUMBERED_LIST with config.
     */
    val hiddenList: IconWithColor
        get() = IconWithColor(PauseIcon.NUMBERED_LIST, TPColor.COLOR_RED1)
    val homeTab: IconWithColor
        get() = IconWithColor(PauseIcon.HOME, FuncColor.config)
    /**
     * importDesign and importSettings share DOWNLOAD and differ only in color: config here,
     * COLOR_RED1 in importSettings.
     */
    val importDesign: IconWithColor
        get() = IconWithColor(PauseIcon.DOWNLOAD, FuncColor.config)
    val importSettings: IconWithColor
        get() = IconWithColor(PauseIcon.DOWNLOAD, TPColor.COLOR_RED1)
    val instanceInfo: IconWithColor
        get() = IconWithColor(PauseIcon.INFO, FuncColor.config)
    val invalidPlugin: IconWithColor
        get() = IconWithColor(PauseIcon.HELP, FuncColor.share)
    val jumpToOtherTab: IconWithColor
        get() = IconWithColor(PauseIcon.FORWARD, FuncColor.view)

    val linkToAnotherTweet: IconWithColor
        get() = IconWithColor(PauseIcon.REPLY, FuncColor.config)
    val listsConfig: IconWithColor
        get() = IconWithColor(PauseIcon.NUMBERED_LIST, FuncColor.config)
    val listsView: IconWithColor
        get() = IconWithColor(PauseIcon.NUMBERED_LIST, FuncColor.view)
    val login: IconWithColor
        get() = IconWithColor(PauseIcon.LOGIN, FuncColor.twitterAction)
    val loop: IconWithColor
        get() = IconWithColor(PauseIcon.LOOP, FuncColor.view)
    /**
     * maximizeButton and minimizeButton pass no color and differ only in the TRIANGLE_DOWN and
     * TRIANGLE_UP glyphs.
     */
    val maximizeButton: IconWithColor
        get() = IconWithColor(PauseIcon.TRIANGLE_DOWN)
    val minimizeButton: IconWithColor
        get() = IconWithColor(PauseIcon.TRIANGLE_UP)
    /**
     * The moveButton* entries use FuncColor.config, and the moveMedia* entries reuse the same LEFT
     * and RIGHT glyphs with FuncColor.view.
     */
    val moveButtonToLeft: IconWithColor
        get() = IconWithColor(PauseIcon.LEFT, FuncColor.config)
    val moveButtonToRight: IconWithColor
        get() = IconWithColor(PauseIcon.RIGHT, FuncColor.config)
    val moveMediaToLeft: IconWithColor
        get() = IconWithColor(PauseIcon.LEFT, FuncColor.view)
    val moveMediaToRight: IconWithColor
        get() = IconWithColor(PauseIcon.RIGHT, FuncColor.view)
    val moveToDown: IconWithColor
        get() = IconWithColor(PauseIcon.DOWN, FuncColor.config)
    val moveToUp: IconWithColor
        get() = IconWithColor(PauseIcon.UP, FuncColor.config)
    /**
     * Every mute* entry in this group is colored twitterActionDelete. muteWord is the one that
     * takes its glyph, FONT, from RefreshIcon.
     */
    val mute: IconWithColor
        get() = IconWithColor(PauseIcon.MUTE, FuncColor.twitterActionDelete)
    val muteApp: IconWithColor
        get() = IconWithColor(PauseIcon.COG, FuncColor.twitterActionDelete)
    val muteHashtag: IconWithColor
        get() = IconWithColor(hashtagIcon, FuncColor.twitterActionDelete)
    val muteUser: IconWithColor
        get() = IconWithColor(PauseIcon.USER, FuncColor.twitterActionDelete)
    val muteWord: IconWithColor
        get() = IconWithColor(RefreshIcon.FONT, FuncColor.twitterActionDelete)
    val mutualFollow: IconWithColor
        get() = IconWithColor(RefreshIcon.REFRESH, TPColor.COLOR_ORANGE)
    /**
     * newTweet, profileEdit and editList all resolve to PENCIL with twitterAction, while
     * editColorLabel and editPictureOrVideo tint the same glyph config and view.
     */
    val newTweet: IconWithColor
        get() = IconWithColor(PauseIcon.PENCIL, FuncColor.twitterAction)
    val nonLoop: IconWithColor
        get() = IconWithColor(PauseIcon.RIGHT_THIN, FuncColor.view)
    val none: IconWithColor
        get() = IconWithColor(RefreshIcon.CHECK_EMPTY, FuncColor.config)
    val notification: IconWithColor
        get() = IconWithColor(PauseIcon.RSS, FuncColor.streaming)
    val picture: IconWithColor
        get() = IconWithColor(PauseIcon.PICTURE, FuncColor.view)
    val pictureConfig: IconWithColor
        get() = IconWithColor(PauseIcon.PICTURE, FuncColor.config)
    val pin: IconWithColor
        get() = IconWithColor(SymbolIcon.PIN, FuncColor.config)
    val polls: IconWithColor
        get() = IconWithColor(RefreshIcon.ALIGN_LEFT, FuncColor.view)
    /**
     * previewImage and picture currently resolve to the same PICTURE glyph with FuncColor.view.
     */
    val previewImage: IconWithColor
        get() = IconWithColor(PauseIcon.PICTURE, FuncColor.view)
    val previewLayout: IconWithColor
        get() = IconWithColor(PauseIcon.LAYOUT, FuncColor.config)
    val previewLayoutOfficialAppNew: IconWithColor
        get() = IconWithColor(PauseIcon.DOC, FuncColor.config)
    val previewLayoutOfficialAppOld: IconWithColor
        get() = IconWithColor(PauseIcon.LANDSCAPE_DOC, FuncColor.config)
    val previewVideo: IconWithColor // =video
        get() = IconWithColor(PauseIcon.VIDEO, FuncColor.view)
    val profile: IconWithColor
        get() = IconWithColor(PauseIcon.USER, FuncColor.view)
    val profileEdit: IconWithColor
        get() = IconWithColor(PauseIcon.PENCIL, FuncColor.twitterAction)
    val property: IconWithColor
        get() = IconWithColor(PauseIcon.INFO, FuncColor.view)
    /**
     * This is the only entry whose color comes from Theme.currentTheme. As a getter, each read
     * picks up whichever theme is current at that moment. A lazy here would keep the first theme's
     * dateTextColor.
     */
    val protected: IconWithColor
        get() = IconWithColor(PauseIcon.LOCK, Theme.currentTheme.dateTextColor)
    val publicList: IconWithColor
        get() = IconWithColor(PauseIcon.NUMBERED_LIST, TPColor.ICON_DEFAULT_COLOR)
    val quote: IconWithColor
        get() = IconWithColor(PauseIcon.QUOTE, FuncColor.twitterAction)
    /**
     * reboot shares the CCW glyph with turnCCW and undoButton but adds the delete color.
     */
    val reboot: IconWithColor
        get() = IconWithColor(PauseIcon.CCW, FuncColor.twitterActionDelete)
    val reload: IconWithColor
        get() = IconWithColor(RefreshIcon.REFRESH, FuncColor.twitterAction)
    val removeFavorite: IconWithColor
        get() = IconWithColor(PauseIcon.STAR_EMPTY, FuncColor.twitterActionDelete)
    val reply: IconWithColor
        get() = IconWithColor(PauseIcon.REPLY, FuncColor.twitterAction)
    val replyQuoteTweet: IconWithColor
        get() = IconWithColor(PauseIcon.COMMENT, FuncColor.twitterAction)
    val replyTab: IconWithColor
        get() = IconWithColor(SymbolIcon.AT, FuncColor.config)
    val reset: IconWithColor
        get() = IconWithColor(PauseIcon.BACK, FuncColor.config)
    val retweet: IconWithColor
        get() = IconWithColor(PauseIcon.RETWEET, FuncColor.twitterAction)
    val review: IconWithColor
        get() = IconWithColor(PauseIcon.POPUP, FuncColor.config)
    val rotateToLeft: IconWithColor
        get() = IconWithColor(PauseIcon.CHEVRON_LEFT, TPColor.COLOR_GREEN)
    val rotateToRight: IconWithColor
        get() = IconWithColor(PauseIcon.CHEVRON_RIGHT, TPColor.COLOR_GREEN)
    val screenNameSelectButton: IconWithColor
        get() = IconWithColor(SymbolIcon.AT)
    val scrollToBottom: IconWithColor
        get() = IconWithColor(PauseIcon.DOWN, FuncColor.view)
    val scrollToTop: IconWithColor
        get() = IconWithColor(PauseIcon.UP, FuncColor.view)
    val search: IconWithColor
        get() = IconWithColor(PauseIcon.SEARCH, FuncColor.view)
    val searchAroundTweets: IconWithColor
        get() = IconWithColor(PauseIcon.ARROW_COMBO, FuncColor.view)
    val searchConfig: IconWithColor
        get() = IconWithColor(PauseIcon.SEARCH, FuncColor.config)
    val searchHashtag: IconWithColor
        get() = IconWithColor(hashtagIcon, FuncColor.view)
    /**
     * seekToStart, sendButton, turnCCW, turnCW and twiccaPlugin pass no color, so they all take
     * IconWithColor's default.
     */
    val seekToStart: IconWithColor
        get() = IconWithColor(PauseIcon.TO_START)
    val selectMultipleTweets: IconWithColor
        get() = IconWithColor(RefreshIcon.TAGS, FuncColor.twitterAction)
    val sendButton: IconWithColor
        get() = IconWithColor(PauseIcon.PAPER_PLANE)
    val shareWithBrowser: IconWithColor
        get() = IconWithColor(PauseIcon.GLOBE, FuncColor.share)
    val shareWithOtherApps: IconWithColor
        get() = IconWithColor(PauseIcon.SHARE, FuncColor.share)
    val showApiLimit: IconWithColor
        get() = IconWithColor(PauseIcon.HOURGLASS, FuncColor.config)
    val spam: IconWithColor
        get() = IconWithColor(PauseIcon.WARNING, FuncColor.twitterActionDelete)
    val subscription: IconWithColor
        get() = IconWithColor(PauseIcon.BAG, TPColor.COLOR_GREEN)
    val suspendDebugMode: IconWithColor
        get() = IconWithColor(PauseIcon.CLOCK, FuncColor.config)
    val switch: IconWithColor
        get() = IconWithColor(PauseIcon.SWITCH, FuncColor.view)
    val tabCustomize: IconWithColor
        get() = IconWithColor(PauseIcon.NUMBERED_LIST, FuncColor.config)
    val traffic: IconWithColor
        get() = IconWithColor(PauseIcon.GAUGE, FuncColor.view)
    val transparent: IconWithColor
        get() = IconWithColor(PauseIcon.STOP, TPColor.COLOR_TRANSPARENT)
    /**
     * trend and tweetActivity resolve to the identical LINE_GRAPH and view pair.
     */
    val trend: IconWithColor
        get() = IconWithColor(PauseIcon.LINE_GRAPH, FuncColor.view)
    val turnCCW: IconWithColor
        get() = IconWithColor(PauseIcon.CCW)
    val turnCW: IconWithColor
        get() = IconWithColor(PauseIcon.CW)
    val tweetActivity: IconWithColor
        get() = IconWithColor(PauseIcon.LINE_GRAPH, FuncColor.view)
    val tweetByHashtag: IconWithColor
        get() = IconWithColor(hashtagIcon, FuncColor.twitterAction)
    val tweetComplementaryFetcher: IconWithColor
        get() = IconWithColor(PauseIcon.ATTACH, FuncColor.view)
    val twiccaPlugin: IconWithColor
        get() = IconWithColor(RefreshIcon.PLUS_SIGN)
    val unfollowOnMastodon: IconWithColor
        get() = IconWithColor(PauseIcon.FORWARD, FuncColor.twitterActionDelete)
    val unfollow: IconWithColor
        get() = IconWithColor(BrandIcon.TWITTER, FuncColor.twitterActionDelete)
    val unofficialRetweet: IconWithColor
        get() = IconWithColor(PauseIcon.QUOTE, FuncColor.twitterAction)
    val users: IconWithColor
        get() = IconWithColor(PauseIcon.USERS, FuncColor.view)
    /**
     * v2Login and v2TweetPostMode are identical, and v2User below reuses the same PLUS glyph with
     * COLOR_ORANGE.
     */
    val v2Login: IconWithColor
        get() = IconWithColor(SymbolIcon.PLUS, FuncColor.twitterAction)
    val v2TweetPostMode: IconWithColor
        get() = IconWithColor(SymbolIcon.PLUS, FuncColor.twitterAction)
    val video: IconWithColor
        get() = IconWithColor(PauseIcon.VIDEO, FuncColor.view)
    /**
     * The three video marks share PLAY_CIRCLE and are told apart only by color: COLOR_GREEN,
     * COLOR_SKYBLUE and COLOR_RED1.
     */
    val videoMarkGif: IconWithColor
        get() = IconWithColor(RefreshIcon.PLAY_CIRCLE, TPColor.COLOR_GREEN)
    val videoMarkNormal: IconWithColor
        get() = IconWithColor(RefreshIcon.PLAY_CIRCLE, TPColor.COLOR_SKYBLUE)
    val videoMarkYoutube: IconWithColor
        get() = IconWithColor(RefreshIcon.PLAY_CIRCLE, TPColor.COLOR_RED1)
    val viewQuoteTweet: IconWithColor
        get() = IconWithColor(PauseIcon.COMMENT, FuncColor.view)
    val viewRetweet: IconWithColor
        get() = IconWithColor(PauseIcon.RETWEET, FuncColor.view)
    val viewUrl: IconWithColor
        get() = IconWithColor(PauseIcon.LINK, FuncColor.view)
    val waterfallChart: IconWithColor
        get() = IconWithColor(PauseIcon.FLOW_CASCADE, FuncColor.view)

    /**
     * Entries from here down are lazy. Each is created on first read, cached for as long as the
     * object lives and shared by all callers, and its color is captured at that first read.
     */
    val user: IconWithColor by lazy { IconWithColor(PauseIcon.USER) }
    val play: IconWithColor by lazy { IconWithColor(PauseIcon.PLAY) }
    val pause: IconWithColor by lazy { IconWithColor(PauseIcon.PAUS) }
    val twitter: IconWithColor by lazy { IconWithColor(BrandIcon.TWITTER, TPColor.COLOR_TWITTER) }
    val v2User: IconWithColor by lazy { IconWithColor(SymbolIcon.PLUS, TPColor.COLOR_ORANGE) }
    val oauth2: IconWithColor by lazy { IconWithColor(SymbolIcon.KEY, TPColor.COLOR_BLUE) }
    val likedOrder: IconWithColor by lazy { IconWithColor(SymbolIcon.STAR, TPColor.COLOR_WHITE1) }
    val remain: IconWithColor by lazy { IconWithColor(PauseIcon.PROGRESS_2) }
    val resetUntil: IconWithColor by lazy { IconWithColor(PauseIcon.HOURGLASS) }
    /**
     * clearButtonTapping and clearButton use the same CROSS glyph. One is forced to COLOR_GRAY,
     * and the other takes the default color.
     */
    val clearButtonTapping: IconWithColor by lazy { IconWithColor(PauseIcon.CROSS, TPColor.COLOR_GRAY) }
    val clearButton: IconWithColor by lazy { IconWithColor(PauseIcon.CROSS) }
    val undoButton: IconWithColor by lazy { IconWithColor(PauseIcon.CCW) }
    val hashtagLiveTweet: IconWithColor by lazy { IconWithColor(hashtagIcon, TPColor.COLOR_BLUE) }
    val pinnedTweet: IconWithColor by lazy { IconWithColor(SymbolIcon.PIN, TPColor.COLOR_GRAY) }
    val muteButton: IconWithColor by lazy { IconWithColor(PauseIcon.MUTE) }
    val unmuteButton: IconWithColor by lazy { IconWithColor(PauseIcon.SOUND) }
    /**
     * The mute-data entries use FuncColor.config instead of the twitterActionDelete color used by
     * delete. editMuteData matches the pair returned by editColorLabel.
     */
    val editMuteData: IconWithColor by lazy { IconWithColor(PauseIcon.PENCIL, FuncColor.config) }
    val deleteMuteData: IconWithColor by lazy { IconWithColor(PauseIcon.TRASH, FuncColor.config) }

    /**
     * An IconDrawableSource holds a glyph with no color, so callers supply their own. checkIcon
     * also feeds galleryImageSelected, but checkIconWithDefaultColor names PauseIcon.CHECK
     * directly and would not follow a change to checkIcon.
     */
    val checkIcon: IconDrawableSource = PauseIcon.CHECK
    val checkIconWithDefaultColor: IconWithColor by lazy {
        IconWithColor(PauseIcon.CHECK, TPColor.ICON_DEFAULT_COLOR)
    }

    /**
     * This is the same NUMBERED_LIST glyph used by the list entries above, exposed without a
     * color.
     */
    val listIcon: IconDrawableSource = PauseIcon.NUMBERED_LIST
    /**
     * A lazy over a single constant reference returns the same value on every read, just as a
     * stored property would.
     */
    val colorPickerIcon: IconDrawableSource by lazy { PauseIcon.FOLDER }
    /**
     * This is the only entry colored from LabelColor.
     */
    val setColorLabel: IconWithColor by lazy { IconWithColor(PauseIcon.LAYOUT, LabelColor.LABEL_COLOR_DEFAULT) }
    /**
     * colorSampleIconChecked and colorSampleIcon form a bare pair, OK and STOP, left for the
     * caller to tint.
     */
    val colorSampleIconChecked: IconDrawableSource by lazy { SymbolIcon.OK }
    val colorSampleIcon: IconDrawableSource by lazy { SymbolIcon.STOP }
    val editedTweet: IconWithColor by lazy { IconWithColor(PauseIcon.PENCIL, FuncColor.view) }
    val prTweet: IconWithColor by lazy { IconWithColor(PauseIcon.COMMENT, TPColor.COLOR_GREEN) }
    val cart: IconWithColor by lazy { IconWithColor(PauseIcon.CART, TPColor.COLOR_GREEN) }
    val back: IconWithColor by lazy { IconWithColor(PauseIcon.BACK) }
    val accountFollowing: IconWithColor by lazy { IconWithColor(PauseIcon.RIGHT_THIN, TPColor.COLOR_ORANGE) }
    val accountFollowed: IconWithColor by lazy { IconWithColor(PauseIcon.LEFT_THIN, TPColor.COLOR_ORANGE) }
    val accountMutualFollow: IconWithColor by lazy { IconWithColor(RefreshIcon.EXCHANGE, TPColor.COLOR_ORANGE) }
    val accountNotMutualFollow: IconWithColor by lazy { IconWithColor(PauseIcon.THREE_DOTS, TPColor.COLOR_ORANGE) }
    val accountNotAuthorized: IconWithColor by lazy { IconWithColor(PauseIcon.THREE_DOTS, TPColor.COLOR_GRAY) }
    /**
     * draft passes no color, while ecoMode is tinted COLOR_LIGHTGREEN, the same color
     * galleryImageSelected uses.
     */
    val draft: IconWithColor by lazy { IconWithColor(RefreshIcon.FILE_ALT) }
    val ecoMode: IconWithColor by lazy { IconWithColor(PauseIcon.LEAF, TPColor.COLOR_LIGHTGREEN) }

}
