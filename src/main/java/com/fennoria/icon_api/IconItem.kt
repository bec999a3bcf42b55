/*
 * Describes one menu entry returned by the dialog builder. The read-only properties expose its
 * icon, and each set method returns the same IconItem, so several settings can chain on one added
 * entry.
 */
package com.fennoria.icon_api

import android.graphics.drawable.Drawable
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import g3.IconDrawableSource
import g3.PauseIcon

interface IconItem {
    val iconId: Int
    val iconDrawable: Drawable?
    val leftIconSizeDip: IconSize
    /**
     * Property forms of the setters below, for callers that assign.
     */
    var leftLabelColor: TPColor
    var leftIconUrl: String?
    var leftIconRounded: Boolean
    var faviconBaseUrl: String?
    fun setLeftIconUrl(iconUrl: String?): IconItem
    fun setLeftSubIconUrl(iconUrl: String?, scale: Float): IconItem
    fun setFaviconBaseUrl(faviconBaseUrl: String?): IconItem
    fun setLeftIconRounded(rounded: Boolean): IconItem
    fun setLeftLabelColor(labelColor: TPColor): IconItem
    fun setLeftIconSizeDip(iconSizeDip: IconSize): IconItem
    fun setRightIcon(icon: IconWithColor, onRightIconClick: (() -> Unit)?): IconItem
    /**
     * Unless another icon is given, the right icon is PauseIcon.CHEVRON_SMALL_RIGHT, and its click
     * callback may be null.
     */
    fun setRightIcon(icon: IconDrawableSource = PauseIcon.CHEVRON_SMALL_RIGHT, onRightIconClick: (() -> Unit)?): IconItem
}
