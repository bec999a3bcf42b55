/*
 * Switches the wording and icons between a "favorite" form and a "like" form, driven by one flag
 * read from SharedPreferences. The flag stays false until load reads the UseFavorite key, so until
 * then every lookup returns the like variant. favOrLike swaps string resource IDs. The icon
 * getters pair a star or heart source with a color, and they recompute on every access, so the
 * result of a later load takes effect at once.
 */
package com.fennoria.shared_core.util

import android.content.SharedPreferences
import com.fennoria.domain.FuncColor
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.shared_core.R
import g3.IconDrawableSource
import g3.PauseIcon
import g3.RefreshIcon

/**
 * お気に入り⇔いいね の切替用ユーティリティ
 */
object FavLikeSelector {
    /**
     * Shared by every member of the object. Only load writes it, and every getter reads it on each
     * call.
     */
    private var useFavorite = false

    /**
     * 文言リソースIDをいいね文言に変換する。
     *
     * @return useFavoriteの設定に応じたリソースID
     */
    fun favOrLike(id: Int): Int {
        // useFavorite=true なら変換不要
        if (useFavorite) {
            return id
        }

        // useFavorite=false ならいいね、お気に入り関連文言のリソースIDを変換する
        return when (id) {
            // Only the favorite-form IDs listed here are accepted. For example,
            // pane_name_favorite_favorite yields pane_name_favorite_like, while an already
            // converted like ID or any other ID reaches else and throws. In favorite mode the
            // early return passes any ID through unchanged, so an unknown ID throws only in like
            // mode.
            R.string.pane_name_favorite_favorite -> R.string.pane_name_favorite_like

            R.string.favorite_confirm_message_favorite -> R.string.favorite_confirm_message_like
            R.string.created_favorite_message_favorite -> R.string.created_favorite_message_like
            R.string.remove_favorite_confirm_message_favorite -> R.string.remove_favorite_confirm_message_like
            R.string.destroyed_favorite_message_favorite -> R.string.destroyed_favorite_message_like
            R.string.menu_create_favorite_favorite -> R.string.menu_create_favorite_like
            R.string.menu_remove_favorite_favorite -> R.string.menu_remove_favorite_like
            R.string.menu_show_favorite_users_favorite -> R.string.menu_show_favorite_users_like
            R.string.menu_user_show_favorite_favorite -> R.string.menu_user_show_favorite_like
            R.string.cannot_favorite_duplicate_status_favorite -> R.string.cannot_favorite_duplicate_status_like

            else -> throw IllegalArgumentException("invalid resource id[$id]")
        }
    }

    /**
     * STAR in favorite mode and HEART otherwise. The view, timeline-liked and add icons all use
     * this source.
     */
    val likeIcon: IconDrawableSource
        get() = if (useFavorite) PauseIcon.STAR else RefreshIcon.HEART
    /**
     * The empty variant of likeIcon, used by the remove icon and the timeline non-like icon.
     */
    private val removeLikeIconSource: IconDrawableSource
        get() = if (useFavorite) PauseIcon.STAR_EMPTY else RefreshIcon.HEART_EMPTY

    /**
     * Favorite mode keeps the caller's color. Like mode ignores the argument and always returns
     * COLOR_HEART.
     */
    private fun getLikeIconColor(color: TPColor): TPColor {
        return if (useFavorite) color else TPColor.COLOR_HEART
    }

    val removeLikeIconWithColor: IconWithColor
        get() = IconWithColor(
            removeLikeIconSource,
            getLikeIconColor(FuncColor.twitterActionDelete)
        )

    /**
     * Property and call forms of removeLikeIconWithColor, viewLikeIcon and addLikeIcon, for the
     * callers of each form.
     */
    val removeLikeIcon: IconWithColor
        /**
         * Without the rename, this getter's JVM name would be getRemoveLikeIcon, which would clash
         * with the function below.
         */
        @JvmName("removeLikeIcon") get() = removeLikeIconWithColor

    fun getRemoveLikeIcon(): IconWithColor = removeLikeIconWithColor

    val viewLikeIcon: IconWithColor
        /**
         * Renamed for the same reason, because the default JVM getter name would collide with
         * getViewLikeIcon.
         */
        @JvmName("viewLikeIcon") get() = getViewLikeIcon()

    val addLikeIcon: IconWithColor
        @JvmName("addLikeIcon") get() = getAddLikeIcon()

    fun getViewLikeIcon(): IconWithColor {
        return IconWithColor(likeIcon, getLikeIconColor(FuncColor.view))
    }

    /**
     * Uses the theme's date text color in favorite mode and COLOR_HEART otherwise.
     */
    fun getTimelineLikedIcon(theme: Theme): IconWithColor {
        return IconWithColor(likeIcon, getLikeIconColor(theme.dateTextColor))
    }

    /**
     * Skips getLikeIconColor, so like mode gets COLOR_HEART_OFF instead of COLOR_HEART, which sets
     * an unliked item apart.
     */
    fun getTimelineNonLikeIcon(theme: Theme): IconWithColor {
        return IconWithColor(
            removeLikeIconSource,
            if (useFavorite) theme.dateTextColor else TPColor.COLOR_HEART_OFF
        )
    }

    fun getAddLikeIcon(): IconWithColor {
        return IconWithColor(
            likeIcon,
            getLikeIconColor(FuncColor.twitterAction)
        )
    }

    /**
     * Defaults to false when the key is absent. The flag is refreshed only here, so call this
     * again after the preference changes.
     */
    fun load(pref: SharedPreferences) {
        useFavorite = pref.getBoolean("UseFavorite", false)
    }
}
