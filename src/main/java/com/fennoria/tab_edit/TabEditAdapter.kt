/*
 * RecyclerView adapter that lists the panes of the activity's deck on the tab edit screen and
 * passes clicks and long clicks to subclasses by position. Each row shows the pane's title, with
 * the icon drawn to the left of the label. The title is prefixed with [S] and tinted when the pane
 * is the startup pane. Touching a row's drag handle starts a drag through the ItemTouchHelper, so
 * setItemTouchHelper must be called before any row is touched. The row count and contents are read
 * from mDeck on every call.
 */
package com.fennoria.tab_edit

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.core.ui.adapter.RendererDelegate
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import g3.IconDescription
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

abstract class TabEditAdapter(private val mActivity: TabEditActivity) : RecyclerView.Adapter<TabEditAdapter.ViewHolder>(), View.OnClickListener, View.OnLongClickListener {

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var label: TextView = v.findViewById(R.id.label)
        var dragHandle: ImageView = v.findViewById(R.id.drag_handle)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.tab_edit_list_row, parent, false)
        val vh = ViewHolder(view)

        // クリック時の処理を設定
        view.setOnClickListener(this)

        // ロングクリック時の処理を設定
        view.setOnLongClickListener(this)

        // ドラッグでの並び替えを設定
        vh.dragHandle.setOnTouchListener { _, event ->
            MyLog.dd("dragHandle, event[$event]")
            // The drag starts on the first touch down rather than after a long press. Returning
            // false lets the touch go on to other handlers.
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                MyLog.dd("masked dragHandle, event[$event]")
                mItemTouchHelper!!.startDrag(vh)
            }
            false
        }

        return vh
    }

    /**
     * Returns -1 while the deck is not loaded. Both click handlers treat a negative result as no
     * item and do nothing.
     */
    private fun getItemPosition(v: View): Int {
        val deck = mActivity.mDeck.value ?: return -1
        return RendererDelegate.getItemPosition(v, mRecyclerView, deck.getSize(), MyLogger(""))
    }

    @SuppressLint("SetTextI18n")
    private fun render(vh: ViewHolder, position: Int) {
        val deck = mActivity.mDeck.value ?: return
        // A position outside the deck leaves the row as it was.
        if (position < 0 || position >= deck.getSize()) return

        val label = vh.label

        val pane = deck.value[position]
        // When no startup index is set (-1), the default account's home timeline counts as the
        // startup pane. Otherwise the pane's own flag decides.
        val isDefaultPane = if (deck.getStartupPaneIndex() == -1) {
            pane.type == PaneType.TW_HOME_TIMELINE && pane.accountId.isDefaultAccountId()
        } else {
            pane.isStartupPane
        }
        label.text = buildString {
            if (isDefaultPane) {
                append("[S]")
            }
            append(pane.getDefaultPageTitle(mActivity.applicationContext))
        }
        // Startup pane text is green on light themes and yellow on dark ones. Other panes use a
        // dark or light neutral color.
        label.setTextColor(
            if (Theme.currentTheme.isLightTheme)
                (if (isDefaultPane) TPColor.COLOR_GREEN else TPColor.COLOR_BLACK3).value
            else
                (if (isDefaultPane) TPColor.COLOR_YELLOW else TPColor.COLOR_WHITE1).value
        )

        // アイコンを表示
        val iconDescription = IconDescription(mActivity)
        iconDescription.icon = pane.iconId
        iconDescription.iconColor = pane.getColorOrDefaultIconColor(TPColor.DEFAULT_TAB_ICON_COLOR).value
        // The icon is 32dp square with 8dp padding. At a density of 2, for example, that is 64 by
        // 64 pixels with 16 pixels of padding.
        iconDescription.intrinsicHeight = TkUtil.dipToPixel(mActivity, 32)
        iconDescription.intrinsicWidth = TkUtil.dipToPixel(mActivity, 32)
        iconDescription.iconPadding = TkUtil.dipToPixel(mActivity, 8)
        label.setCompoundDrawablesWithIntrinsicBounds(iconDescription, null, null, null)
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        render(vh, position)
    }

    override fun getItemCount(): Int {
        return mActivity.mDeck.value?.getSize() ?: 0
    }

    abstract fun onClick(position: Int, view: View)
    override fun onClick(view: View) {
        val position = getItemPosition(view)
        if (position < 0) {
            return
        }
        MyLog.dd("[$position]")
        onClick(position, view)
    }

    abstract fun onLongClick(position: Int, view: View): Boolean
    override fun onLongClick(view: View): Boolean {
        val position = getItemPosition(view)
        // When the position is unknown, returning false leaves the long press unconsumed.
        if (position < 0) {
            return false
        }
        MyLog.dd("[$position]")
        return onLongClick(position, view)
    }

    private var mItemTouchHelper: ItemTouchHelper? = null
    fun setItemTouchHelper(itemTouchHelper: ItemTouchHelper) {
        mItemTouchHelper = itemTouchHelper
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Kept so getItemPosition can map a clicked row view back to its position. It is cleared
        // on detach.
        mRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        mRecyclerView = null
    }

    private var mRecyclerView: RecyclerView? = null
}
