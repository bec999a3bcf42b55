/*
 * Collects title, message, icon, buttons and menu rows, then create() builds a MyAlertDialog and
 * wraps it in an IconAlertDialog. Button texts go straight to the wrapped builder, while their
 * listeners stay in fields that onDialogButtonClick reads at press time. Each row gets a
 * clickAction from add(); the item listener made in create() runs it by position, and the action
 * closes the dialog that create() stored. Plugin rows are remembered by position in pluginRows, so
 * a long press on them reaches their own listener instead of longClickAction.
 */
package com.fennoria.icon_impl

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.AdapterView
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.IconItem
import com.fennoria.icon_api.toDrawableWithBounds
import com.fennoria.icon_impl.ui.IconAlertDialogAdapter
import com.fennoria.shared_core.util.TwiccaUtil
import g3.IconDrawableSource
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog

/**
 * Builds a MyAlertDialog whose rows are the added IconItems (IconAlertDialogAdapter). A row tap
 * runs the row's action and then closes the dialog, unless setAutoCloseDialog(false).
 */
class IconAlertDialogBuilderImpl(private val context: Context) : IconAlertDialogBuilder {
    /**
     * Receives title, message, icon, view and buttons directly; rows are kept separately in items.
     */
    private val builder = MyAlertDialog.Builder(context)
    /**
     * A row's index here is the position used by the item listener and as the pluginRows key.
     */
    private val items = ArrayList<IconItemImpl>()
    /**
     * Read when a row is tapped, not when it is added, so setAutoCloseDialog affects every row as
     * long as it runs before the tap.
     */
    private var isAutoClose = true
    /**
     * Long-press handler for rows that are not plugin rows; its result becomes the long-click
     * result for that position.
     */
    private var longClickAction: ((Int) -> Boolean)? = null

    /**
     * One listener per button kind, set by the matching set...Button call and invoked from
     * onDialogButtonClick.
     */
    private var positiveListener: (() -> Unit)? = null
    private var negativeListener: (() -> Unit)? = null
    private var neutralListener: (() -> Unit)? = null

    /**
     * Rows added by addTwiccaPluginMenus, with their long-press listener.
     */
    private val pluginRows = HashMap<Int, Pair<ResolveInfo, ((ResolveInfo) -> Unit)?>>()

    /**
     * The last dialog made by create(), which a row tap closes.
     */
    private var dialog: MyAlertDialog? = null

    override fun setTitle(title: CharSequence): IconAlertDialogBuilder {
        builder.setTitle(title)
        return this
    }

    override fun setTitle(titleResId: Int): IconAlertDialogBuilder {
        builder.setTitle(titleResId)
        return this
    }

    override fun setMessage(message: CharSequence): IconAlertDialogBuilder {
        builder.setMessage(message)
        return this
    }

    override fun setMessage(messageResId: Int): IconAlertDialogBuilder {
        builder.setMessage(messageResId)
        return this
    }

    override fun setIcon(iconDrawable: Drawable): IconAlertDialogBuilder {
        builder.setIcon(iconDrawable)
        return this
    }

    override fun setIcon(iconResId: Int): IconAlertDialogBuilder {
        builder.setIcon(iconResId)
        return this
    }

    override fun setAutoCloseDialog(isAutoClose: Boolean) {
        this.isAutoClose = isAutoClose
    }

    override fun setView(view: View) {
        builder.setView(view)
    }

    override fun setPositiveButton(buttonText: CharSequence, buttonListener: (() -> Unit)?) {
        positiveListener = buttonListener
        builder.setPositiveButton(buttonText, IconDialogButtonClickListener(this))
    }

    override fun setPositiveButton(resId: Int, buttonListener: (() -> Unit)?) {
        // The resource form resolves the text now and delegates, so both forms store the listener
        // the same way.
        setPositiveButton(context.getString(resId), buttonListener)
    }

    override fun setNegativeButton(buttonText: CharSequence, buttonListener: (() -> Unit)?) {
        negativeListener = buttonListener
        builder.setNegativeButton(buttonText, IconDialogButtonClickListener(this))
    }

    override fun setNegativeButton(resId: Int, buttonListener: (() -> Unit)?) {
        setNegativeButton(context.getString(resId), buttonListener)
    }

    override fun setNeutralButton(buttonText: CharSequence, buttonListener: (() -> Unit)?) {
        neutralListener = buttonListener
        builder.setNeutralButton(buttonText, IconDialogButtonClickListener(this))
    }

    override fun setNeutralButton(resId: Int, buttonListener: (() -> Unit)?) {
        setNeutralButton(context.getString(resId), buttonListener)
    }

    override fun setOnCancelListener(listener: (() -> Unit)?) {
        // A null listener still installs a cancel listener, which then does nothing.
        builder.setOnCancelListener { _: DialogInterface -> listener?.invoke() }
    }

    /**
     * Adds the row; a tap runs onClick, then closes the dialog when auto close is on (read at tap
     * time).
     */
    private fun add(item: IconItemImpl, onClick: (() -> Unit)?): IconItem {
        // Wraps onClick so that dismissal comes after the action, using whichever dialog create()
        // stored last.
        item.clickAction = {
            onClick?.invoke()
            if (isAutoClose) {
                // dialog stays null until create() has run, and then only onClick takes effect.
                dialog?.dismiss()
            }
        }
        items.add(item)
        return item
    }

    override fun addMenu(text: CharSequence, iconResId: Int, onClick: (() -> Unit)?): IconItem {
        return add(IconItemImpl(text, iconResId), onClick)
    }

    override fun addMenu(text: CharSequence, iconDrawable: Drawable, onClick: (() -> Unit)?): IconItem {
        return add(IconItemImpl(text, iconDrawable), onClick)
    }

    override fun addMenu(stringResId: Int, iconResId: Int, onClick: (() -> Unit)?): IconItem {
        return addMenu(context.getString(stringResId), iconResId, onClick)
    }

    override fun addMenu(stringResId: Int, iconDrawable: Drawable, onClick: (() -> Unit)?): IconItem {
        return addMenu(context.getString(stringResId), iconDrawable, onClick)
    }

    override fun addMenu(text: CharSequence, iconWithColor: IconWithColor, iconSizeDip: IconSize, onClick: (() -> Unit)?): IconItem {
        // The drawable is made with bounds at the requested size, and the size is also recorded on
        // the item.
        val item = IconItemImpl(text, iconWithColor.toDrawableWithBounds(context, iconSizeDip))
        item.setLeftIconSizeDip(iconSizeDip)
        return add(item, onClick)
    }

    override fun addMenu(stringResId: Int, iconWithColor: IconWithColor, iconSizeDip: IconSize, onClick: (() -> Unit)?): IconItem {
        return addMenu(context.getString(stringResId), iconWithColor, iconSizeDip, onClick)
    }

    override fun addMenu(title: CharSequence, iconId: IconDrawableSource, color: TPColor, iconSizeDip: IconSize, onClick: (() -> Unit)?): IconItem {
        return addMenu(title, IconWithColor(iconId, color), iconSizeDip, onClick)
    }

    override fun addMenu(stringResId: Int, icon: IconDrawableSource, color: TPColor, iconSizeDip: IconSize, onClick: (() -> Unit)?): IconItem {
        return addMenu(context.getString(stringResId), IconWithColor(icon, color), iconSizeDip, onClick)
    }

    /**
     * A row whose left icon is loaded from iconUrl; color marks the row's label.
     */
    override fun addMenuWithLeftIcon(text: CharSequence, iconUrl: String, roundedIcon: Boolean, color: TPColor, onClick: (() -> Unit)?): IconItem {
        // Created with icon resource 0; the row's image comes from leftIconUrl.
        val item = IconItemImpl(text, 0)
        item.leftIconUrl = iconUrl
        item.leftIconRounded = roundedIcon
        item.leftLabelColor = color
        return add(item, onClick)
    }

    override val menuSize: Int
        get() = items.size

    override fun setLongClickAction(longClickAction: ((Int) -> Boolean)?) {
        this.longClickAction = longClickAction
    }

    /**
     * One row per plugin: a tap starts the plugin, a long press gives it to longPressListener.
     */
    override fun addTwiccaPluginMenus(plugins: List<ResolveInfo>, packageManager: PackageManager, longPressListener: ((ResolveInfo) -> Unit)?) {
        for (plugin in plugins) {
            // Recorded before addMenu, so the key is the index this plugin's row will get. E.g.
            // with two rows already added, the first plugin maps to 2 and the next to 3.
            pluginRows[items.size] = Pair(plugin, longPressListener)
            val icon = TwiccaUtil.getTwiccaPluginIconDrawable(context, packageManager, plugin)
            addMenu(plugin.loadLabel(packageManager), icon) {
                // Explicit intent to the plugin's own activity, named by package and class.
                val intent = Intent().setClassName(plugin.activityInfo.packageName, plugin.activityInfo.name)
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    MyLog.e(e)
                }
            }
        }
    }

    override fun create(): IconAlertDialog {
        // which is the row position; getOrNull ignores positions outside items.
        val itemListener = DialogInterface.OnClickListener { _, which ->
            MyLog.dd("item click[$which]")
            items.getOrNull(which)?.clickAction?.invoke()
        }
        // Plugin rows report true only when they have a listener; without one they report false
        // and never fall through to longClickAction.
        val onLongClick: (Int) -> Boolean = { position ->
            val plugin = pluginRows[position]
            if (plugin != null) {
                plugin.second?.invoke(plugin.first)
                plugin.second != null
            } else {
                longClickAction?.invoke(position) ?: false
            }
        }
        // With no rows the dialog gets no adapter, so changeMenuItemIcon and notifyDataSetChanged
        // on the result do nothing.
        val adapter = if (items.isEmpty()) {
            null
        } else {
            IconAlertDialogAdapter.createAdapter(context, items, itemListener, onLongClick).also {
                builder.setAdapter(it, itemListener)
            }
        }

        val alertDialog = builder.create()
        if (adapter != null) {
            // The dialog's own item listener always dismisses; this one leaves that to the row.
            alertDialog.listView?.onItemClickListener = IconDialogItemClickListener(itemListener)
            alertDialog.setAdapter(adapter)
        }
        // Row taps dismiss this instance; calling create() again points earlier rows' dismissal at
        // the newer dialog.
        dialog = alertDialog
        // The icon-change callback ignores items that are not IconItemImpl.
        return IconAlertDialog(alertDialog, adapter) { item, drawable ->
            (item as? IconItemImpl)?.setDrawable(drawable)
        }
    }

    override fun show() {
        // Each show() builds a fresh dialog from the current setup.
        create().show()
    }

    companion object {
        /**
         * Runs the listener of the pressed button; the dialog closes by itself.
         */
        @JvmStatic
        fun onDialogButtonClick(builder: IconAlertDialogBuilderImpl, dialog: DialogInterface, which: Int) {
            // Any other which value matches no branch and does nothing.
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> builder.positiveListener?.invoke()
                DialogInterface.BUTTON_NEGATIVE -> builder.negativeListener?.invoke()
                DialogInterface.BUTTON_NEUTRAL -> builder.neutralListener?.invoke()
            }
        }

        /**
         * A list-row click as a dialog item click: the position goes as which, with no dialog.
         */
        @JvmStatic
        fun onDialogItemClick(listener: DialogInterface.OnClickListener, parent: AdapterView<*>, view: View, position: Int, id: Long) {
            MyLog.dd("list item click[$position] id[$id] of [${parent.count}] rows, view[${view.javaClass.simpleName}]")
            // The item listener made in create() ignores its DialogInterface argument, so null is
            // passed.
            listener.onClick(null, position)
        }
    }
}
