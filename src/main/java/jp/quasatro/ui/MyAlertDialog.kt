/*
 * Wraps a platform AlertDialog so callers build, show and query it through one class, with a
 * nested Builder that forwards each setter to an AlertDialog.Builder and returns itself for
 * chaining. Many setters come in pairs: one takes a platform listener, and the other takes a
 * Kotlin function that is wrapped into a listener. Builder.create() or Builder.show() produces the
 * wrapper. show() also displays the dialog, logs and swallows two kinds of failure, and fixes line
 * spacing on the title and message once their views exist.
 */
package jp.quasatro.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView

import jp.quasatro.util.MyLog
import jp.quasatro.util.fixTextViewFallbackLineSpacingOnAndroid9OrLater

class MyAlertDialog {

    val dialog: AlertDialog

    /**
     * Only getAdapter and setAdapter touch this field. Nothing here hands it to the dialog, and
     * Builder.setAdapter does not fill it, so it stays null until a caller stores one.
     */
    private var adapter: ArrayAdapter<*>? = null


    constructor(dialog: AlertDialog) {
        this.dialog = dialog
    }

    fun getAdapter(): ArrayAdapter<*>? {
        return adapter
    }

    fun setAdapter(adapter: ArrayAdapter<*>?) {
        this.adapter = adapter
    }

    fun dismiss() {
        dialog.dismiss()
    }

    fun getButton(whichButton: Int): Button {
        return dialog.getButton(whichButton)
    }

    fun findViewById(id: Int): View? {
        return dialog.findViewById<View>(id)
    }

    val window: Window?
        get() = dialog.window

    fun setIcon(drawable: Drawable?) {
        dialog.setIcon(drawable)
    }

    /**
     * The dialog is shown first because the title and message TextViews are only looked up after
     * that. The safe casts skip either step when the view is missing or is not a TextView. A
     * BadTokenException from an invalid window token, or an OutOfMemoryError, is logged and
     * swallowed, so this returns itself whether or not the dialog appeared.
     */
    fun show(): MyAlertDialog {
        try {
            dialog.show()

            (findViewById(android.R.id.title) as? TextView)?.fixTextViewFallbackLineSpacingOnAndroid9OrLater()

            (findViewById(android.R.id.message) as? TextView)?.fixTextViewFallbackLineSpacingOnAndroid9OrLater()

        } catch (e: WindowManager.BadTokenException) {
            MyLog.ee(e)
        } catch (e: OutOfMemoryError) {
            MyLog.ee(e)
        }

        return this
    }



    val listView: ListView?
        get() = dialog.listView

    fun getTitleView(): View? {
        // Resolves the platform's "alertTitle" view id by name at run time through the dialog's
        // own context resources, because it is not a public android.R.id constant.
        val titleId = dialog.context.resources.getIdentifier("alertTitle", "id", "android")
        return dialog.findViewById(titleId)
    }

    class Builder(context: Context?) {

        private val ab: AlertDialog.Builder = AlertDialog.Builder(context)

        /**
         * Kotlin runs property initializers and init blocks in declaration order, so ab has
         * already been built from this context before the null check runs.
         */
        init {
            if (context == null) {
                throw IllegalStateException("context is null")
            }
        }

        /**
         * Builds the dialog without showing it. The caller must call show() on the returned
         * wrapper to display it.
         */
        fun create(): MyAlertDialog {
            val ad = ab.create()
            return MyAlertDialog(ad)
        }

        fun setAdapter(adapter: ListAdapter, listener: DialogInterface.OnClickListener?): Builder {
            ab.setAdapter(adapter, listener)
            return this
        }

        /**
         * The lambda is adapted into a DialogInterface.OnClickListener that passes the dialog and
         * the clicked item's position in the adapter straight through.
         */
        fun setAdapter(adapter: ListAdapter, onClickListener: (dialog: DialogInterface, which: Int) -> Unit): Builder {
            ab.setAdapter(adapter) { dialog, which -> onClickListener(dialog, which) }
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            ab.setCancelable(cancelable)
            return this
        }

        fun setIcon(iconId: Int): Builder {
            ab.setIcon(iconId)
            return this
        }

        fun setIcon(drawable: Drawable?): Builder {
            ab.setIcon(drawable)
            return this
        }

        fun setItems(items: Array<CharSequence>, listener: DialogInterface.OnClickListener?): Builder {
            ab.setItems(items, listener)
            return this
        }

        fun setItems(items: Array<CharSequence>, onClickListener: (dialog: DialogInterface, which: Int) -> Unit): Builder {
            ab.setItems(items) { dialog, which -> onClickListener(dialog, which) }
            return this
        }

        /**
         * Kotlin arrays are invariant, so an Array<String> cannot match the Array<CharSequence>
         * overload and needs its own. Both overloads end in AlertDialog.Builder.setItems.
         */
        fun setItems(items: Array<String>, listener: DialogInterface.OnClickListener?): Builder {
            ab.setItems(items, listener)
            return this
        }

        fun setItems(items: Array<String>, onClickListener: (dialog: DialogInterface, which: Int) -> Unit): Builder {
            ab.setItems(items) { dialog, which -> onClickListener(dialog, which) }
            return this
        }

        fun setMessage(text: CharSequence?): Builder {
            ab.setMessage(text)
            return this
        }

        fun setMessage(messageId: Int): Builder {
            ab.setMessage(messageId)
            return this
        }

        /**
         * With the default null listener the platform button gets no callback of its own.
         */
        fun setNegativeButton(textId: Int, listener: DialogInterface.OnClickListener? = null): Builder {
            ab.setNegativeButton(textId, listener)
            return this
        }

        fun setNegativeButton(textId: Int, onClickListener: (dialog: DialogInterface, which: Int) -> Unit): Builder {
            ab.setNegativeButton(textId) { dialog, which -> onClickListener(dialog, which) }
            return this
        }

        fun setNegativeButton(text: CharSequence, onClickListener: (dialog: DialogInterface, which: Int) -> Unit): Builder {
            ab.setNegativeButton(text) { dialog, which -> onClickListener(dialog, which) }
            return this
        }

        fun setNegativeButton(text: CharSequence, listener: DialogInterface.OnClickListener?): Builder {
            ab.setNegativeButton(text, listener)
            return this
        }

        fun setNeutralButton(textId: Int, listener: DialogInterface.OnClickListener?): Builder {
            ab.setNeutralButton(textId, listener)
            return this
        }

        fun setNeutralButton(textId: Int, onClickListener: (dialog: DialogInterface, which: Int) -> Unit): Builder {
            ab.setNeutralButton(textId) { dialog, which -> onClickListener(dialog, which) }
            return this
        }

        /**
         * Adapts the platform listener into the lambda overload below, so both neutral-button
         * paths end in the same ab.setNeutralButton call.
         */
        fun setNeutralButton(text: CharSequence, onClickListener: DialogInterface.OnClickListener): Builder {
            return setNeutralButton(text) { dialog, which -> onClickListener.onClick(dialog, which) }
        }

        fun setNeutralButton(text: CharSequence, onClickListener: (dialog: DialogInterface, which: Int) -> Unit): Builder {
            ab.setNeutralButton(text) { dialog, which -> onClickListener(dialog, which) }
            return this
        }

        fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener): Builder {
            ab.setOnCancelListener(onCancelListener)
            return this
        }

        fun setOnCancelListener(onCancelListener: (dialog: DialogInterface) -> Unit): Builder {
            ab.setOnCancelListener { dialog -> onCancelListener(dialog) }
            return this
        }

        /**
         * The DialogInterface argument passed by the platform is dropped; onDismiss takes no
         * parameters.
         */
        fun setOnDismissListener(onDismiss: () -> Unit): Builder {
            ab.setOnDismissListener { onDismiss() }
            return this
        }

        fun setOnKeyListener(onKeyListener: DialogInterface.OnKeyListener): Builder {
            ab.setOnKeyListener(onKeyListener)
            return this
        }

        /**
         * 注意: listener が null の場合も OnClickListener を設定する。
         */
        fun setPositiveButton(textId: Int, listener: DialogInterface.OnClickListener? = null): Builder {
            // The null check runs inside the click lambda, on each press of the button.
            return setPositiveButton(textId) { dialog, which ->
                if (listener != null) {
                    listener.onClick(dialog, which)
                }
            }
        }

        /**
         * Unlike the textId overload above, this overload passes a null listener straight to the
         * platform builder, so no click listener is attached.
         */
        fun setPositiveButton(text: CharSequence, listener: DialogInterface.OnClickListener? = null): Builder {
            ab.setPositiveButton(text, listener)
            return this
        }

        fun setPositiveButton(textId: Int, onClickListener: (dialog: DialogInterface, which: Int) -> Unit): Builder {
            ab.setPositiveButton(textId) { dialog, which -> onClickListener(dialog, which) }
            return this
        }

        fun setPositiveButton(text: CharSequence, onClickListener: (dialog: DialogInterface, which: Int) -> Unit): Builder {
            ab.setPositiveButton(text) { dialog, which -> onClickListener(dialog, which) }
            return this
        }

        fun setTitle(titleId: Int): Builder {
            ab.setTitle(titleId)
            return this
        }

        fun setTitle(text: CharSequence): Builder {
            ab.setTitle(text)
            return this
        }

        fun setView(layout: View): Builder {
            ab.setView(layout)
            return this
        }

        /**
         * Same as create() followed by MyAlertDialog.show(). The wrapper is returned even when
         * show() swallowed an exception.
         */
        fun show(): MyAlertDialog {
            val ad = ab.create()
            val myAlertDialog = MyAlertDialog(ad)
            return myAlertDialog.show()
        }
    }
}
