/*
 * Declares the contract for building an alert dialog with icons and menu entries. The title,
 * message and icon setters return the builder so calls can chain, while the button, view and
 * listener setters return Unit and need separate statements. Each addMenu call returns an IconItem
 * that can be styled further. create returns the IconAlertDialog.
 */
package com.fennoria.icon_api

import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.view.View
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import g3.IconDrawableSource

interface IconAlertDialogBuilder {
    fun setTitle(title: CharSequence): IconAlertDialogBuilder
    fun setTitle(titleResId: Int): IconAlertDialogBuilder
    fun setMessage(message: CharSequence): IconAlertDialogBuilder
    fun setMessage(messageResId: Int): IconAlertDialogBuilder
    fun setIcon(iconDrawable: Drawable): IconAlertDialogBuilder
    fun setIcon(iconResId: Int): IconAlertDialogBuilder
    fun setAutoCloseDialog(isAutoClose: Boolean)
    fun setView(view: View)
    /**
     * Each button comes in a text form and a string resource form, and its listener may be null.
     */
    fun setPositiveButton(buttonText: CharSequence, buttonListener: (() -> Unit)? = null)
    fun setPositiveButton(resId: Int, buttonListener: (() -> Unit)? = null)
    fun setNegativeButton(buttonText: CharSequence, buttonListener: (() -> Unit)? = null)
    fun setNegativeButton(resId: Int, buttonListener: (() -> Unit)? = null)
    fun setNeutralButton(buttonText: CharSequence, buttonListener: (() -> Unit)? = null)
    fun setNeutralButton(resId: Int, buttonListener: (() -> Unit)? = null)
    fun setOnCancelListener(listener: (() -> Unit)?)

    // メニュー追加(追加した項目を返す)
    fun addMenu(text: CharSequence, iconResId: Int = 0, onClick: (() -> Unit)?): IconItem
    fun addMenu(text: CharSequence, iconDrawable: Drawable, onClick: (() -> Unit)?): IconItem
    fun addMenu(stringResId: Int, iconResId: Int = 0, onClick: (() -> Unit)?): IconItem
    fun addMenu(stringResId: Int, iconDrawable: Drawable, onClick: (() -> Unit)?): IconItem
    /**
     * The IconWithColor forms take a size that defaults to IconSize.DEFAULT_DIP.
     */
    fun addMenu(text: CharSequence, iconWithColor: IconWithColor, iconSizeDip: IconSize = IconSize.DEFAULT_DIP, onClick: (() -> Unit)?): IconItem
    fun addMenu(stringResId: Int, iconWithColor: IconWithColor, iconSizeDip: IconSize = IconSize.DEFAULT_DIP, onClick: (() -> Unit)?): IconItem
    /**
     * The IconDrawableSource forms take the color on its own, defaulting to
     * TPColor.ICON_DEFAULT_COLOR.
     */
    fun addMenu(title: CharSequence, iconId: IconDrawableSource, color: TPColor = TPColor.ICON_DEFAULT_COLOR, iconSizeDip: IconSize = IconSize.DEFAULT_DIP, onClick: (() -> Unit)?): IconItem
    fun addMenu(stringResId: Int, icon: IconDrawableSource, color: TPColor = TPColor.ICON_DEFAULT_COLOR, iconSizeDip: IconSize = IconSize.DEFAULT_DIP, onClick: (() -> Unit)?): IconItem

    /**
     * Unlike the addMenu forms, this one takes its icon as a URL string, and the rounding and
     * color have no defaults.
     */
    fun addMenuWithLeftIcon(text: CharSequence, iconUrl: String, roundedIcon: Boolean, color: TPColor, onClick: (() -> Unit)?): IconItem

    val menuSize: Int

    /**
     * The callback takes an Int and returns a Boolean, and null is accepted.
     */
    fun setLongClickAction(longClickAction: ((Int) -> Boolean)?)
    /**
     * Takes ResolveInfo entries together with the PackageManager, and the long-press callback
     * receives a single ResolveInfo.
     */
    fun addTwiccaPluginMenus(plugins: List<ResolveInfo>, packageManager: PackageManager, longPressListener: ((ResolveInfo) -> Unit)?)
    fun create(): IconAlertDialog
    fun show()
}
