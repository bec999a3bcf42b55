/*
 * Changes only the height spec passed to ListView.onMeasure; width and everything else stay
 * ListView's.
 */
package com.fennoria.common.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ListView

/**
 * ダイアログのレイアウト用 ListView.
 *
 * 高さが wrap_content の場合は全行の高さで測る (ListView は通常 1 行分しか測らない).
 * 行が多い場合は呼び出し側が固定の高さを設定してスクロールさせる.
 */
class MyDialogListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.listViewStyle,
) : ListView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightSpec = if (layoutParams?.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Int.MAX_VALUE shr 2 fits within a MeasureSpec's size bits, and AT_MOST with that
            // size lets ListView add up every row instead of measuring one.
            MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
        } else {
            heightMeasureSpec
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
