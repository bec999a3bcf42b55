/*
 * Holds the display data for one row of an icon list dialog: text, a left icon given as a URL,
 * drawable or resource id, an optional sub icon and favicon page, a label color, and a right icon
 * with its own click action. Each setter stores one value and returns the same instance so calls
 * can be chained, and the adapter reads the fields in getView to decide what to load and show.
 */
package com.fennoria.icon_impl

import android.graphics.drawable.Drawable
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.LabelColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconItem
import g3.IconDrawableSource

class IconItemImpl(var text: CharSequence, override val iconId: Int) : IconItem {
    override var leftIconUrl: String? = null
    var leftSubIconUrl: String? = null
    var leftSubIconRate = 0.4f
    override var leftLabelColor: TPColor = LabelColor.LABEL_COLOR_NONE
    override var leftIconSizeDip: IconSize = IconSize.DEFAULT_DIP
    override var leftIconRounded: Boolean = false
    override var iconDrawable: Drawable? = null

    // ファビコンを読み込むページのURL
    var faviconLoadBaseUrl: String? = null
    /**
     * Shares storage with faviconLoadBaseUrl, so writing either name changes what getView uses for
     * the favicon lookup.
     */
    override var faviconBaseUrl: String?
        get() = faviconLoadBaseUrl
        set(value) {
            faviconLoadBaseUrl = value
        }

    // 右側アイコン関連
    var rightIcon: IconWithColor? = null
    var rightIconClickAction: (() -> Unit)? = null
    var clickAction: (() -> Unit)? = null

    /**
     * The adapter shows the right button only when the click action is non-null, so passing null
     * stores the icon but keeps it hidden.
     */
    override fun setRightIcon(rightIcon: IconWithColor, rightIconClickAction: (() -> Unit)?): IconItem {
        this.rightIconClickAction = rightIconClickAction
        this.rightIcon = rightIcon
        return this
    }

    override fun setRightIcon(rightIcon: IconDrawableSource, rightIconClickAction: (() -> Unit)?): IconItem {
        // The tint is read from the theme current at call time; a later theme change does not
        // update items already built.
        return setRightIcon(IconWithColor(rightIcon, Theme.currentTheme.mySelectDialogItemRightIconColor), rightIconClickAction)
    }

    /**
     * iconId is 0 here, which the placeholder logic treats as having no resource icon.
     */
    constructor(text: CharSequence, d: Drawable?) : this(text, 0) {
        this.iconDrawable = d
    }

    fun setDrawable(drawable: Drawable?): IconItemImpl {
        this.iconDrawable = drawable
        return this
    }

    override fun setLeftLabelColor(color: TPColor): IconItemImpl {
        this.leftLabelColor = color
        return this
    }

    override fun setFaviconBaseUrl(url: String?): IconItemImpl {
        this.faviconLoadBaseUrl = url
        return this
    }

    override fun setLeftSubIconUrl(
        leftSubIconUrl: String?,
        leftSubIconRate: Float,
    ): IconItemImpl {
        this.leftSubIconUrl = leftSubIconUrl
        this.leftSubIconRate = leftSubIconRate
        return this
    }

    override fun setLeftIconUrl(leftIconUrl: String?): IconItemImpl {
        this.leftIconUrl = leftIconUrl
        return this
    }

    override fun setLeftIconSizeDip(sizeDip: IconSize): IconItemImpl {
        this.leftIconSizeDip = sizeDip
        return this
    }

    override fun setLeftIconRounded(leftIconRounded: Boolean): IconItemImpl {
        this.leftIconRounded = leftIconRounded
        return this
    }

    override fun toString(): String {
        // ArrayAdapter shows this string as the row text, which drops spans; getView sets a
        // SpannableStringBuilder directly instead.
        return "$text"
    }
}
