/*
 * Styles the bottom toolbar's buttons from their BottomToolbarFunction. iconOf picks the icon,
 * which setButtonImage recolours with the button's colour, and setButtonDescription sets the
 * accessibility text. The two sub-icon methods size and set the small icon of the jump-to-tab
 * buttons. The object holds no state; each call writes straight into the view it is given.
 */
package com.fennoria.config_api

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageButton
import android.widget.ImageView
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import jp.quasatro.util.TkUtil

/**
 * The look of a bottom-toolbar button: the icon and the description of its function, and the
 * small sub icon of the jump-to-tab buttons.
 */
object BottomToolbarUtil {
    /**
     * Width and height of the sub icon in dip, converted to pixels on each call.
     */
    private const val SUB_ICON_SIZE_DIP = 16

    /**
     * The three jump-to-tab functions share one icon; only NONE maps to null, which leaves the
     * button with no image.
     */
    private fun iconOf(function: BottomToolbarFunction): IconWithColor? = when (function) {
        BottomToolbarFunction.NEWTWEET -> TPIcons.newTweet
        BottomToolbarFunction.SEARCH -> TPIcons.search
        BottomToolbarFunction.HOME -> TPIcons.homeTab
        BottomToolbarFunction.REPLY -> TPIcons.replyTab
        BottomToolbarFunction.RELOAD -> TPIcons.reload
        BottomToolbarFunction.LISTS -> TPIcons.listsView
        BottomToolbarFunction.SCROLL_TO_TOP -> TPIcons.scrollToTop
        BottomToolbarFunction.SCROLL_TO_BOTTOM -> TPIcons.scrollToBottom
        BottomToolbarFunction.IMAGE_ONLY -> TPIcons.previewImage
        BottomToolbarFunction.TREND -> TPIcons.trend
        BottomToolbarFunction.DM -> TPIcons.dm
        BottomToolbarFunction.JUMP_TO_TAB1,
        BottomToolbarFunction.JUMP_TO_TAB2,
        BottomToolbarFunction.JUMP_TO_TAB3 -> TPIcons.jumpToOtherTab
        BottomToolbarFunction.MST_NOTIFICATION -> TPIcons.notification
        BottomToolbarFunction.NONE -> null
    }

    /**
     * The function's icon in the button's colour; none for NONE.
     */
    fun setButtonImage(context: Context, function: BottomToolbarFunction, imageView: ImageView, color: TPColor) {
        // Only the shape is kept from the table entry; its own colour is replaced by the given
        // one.
        imageView.setImageDrawable(iconOf(function)?.let { IconWithColor(it.icon, color).toDrawable(context) })
    }

    fun setButtonDescription(context: Context, function: BottomToolbarFunction, imageView: ImageView) {
        // Six functions get a localised string. Every other one, NONE included, falls back to the
        // enum constant's name, so RELOAD is described as "RELOAD".
        imageView.contentDescription = when (function) {
            BottomToolbarFunction.NEWTWEET -> context.getString(R.string.menu_new)
            BottomToolbarFunction.SEARCH -> context.getString(R.string.menu_search)
            BottomToolbarFunction.HOME -> context.getString(R.string.menu_home)
            BottomToolbarFunction.REPLY -> context.getString(R.string.menu_reply)
            BottomToolbarFunction.SCROLL_TO_TOP -> context.getString(R.string.menu_scroll_to_top)
            BottomToolbarFunction.SCROLL_TO_BOTTOM -> context.getString(R.string.menu_scroll_to_bottom)
            else -> function.name
        }
    }

    fun setSubIconSize(context: Context, imageView: ImageView) {
        val size = TkUtil.dipToPixel(context, SUB_ICON_SIZE_DIP)
        // The view must already have layout params. They are changed in place and assigned back,
        // which makes the view lay out again at the new size.
        imageView.layoutParams = imageView.layoutParams.also {
            it.width = size
            it.height = size
        }
    }

    /**
     * The jump target's icon on the button itself; null clears it.
     */
    fun setSubIcon(context: Context, imageButton: ImageButton, subIcon: Drawable?) {
        imageButton.setImageDrawable(subIcon)
    }
}
