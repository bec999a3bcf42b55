/*
 * Binds a LinkedList of ListData rows into RecyclerView rows. Trend entries are drawn as a name
 * line plus an optional tweet-count line, and dummy spacer entries as blank padded rows.
 * onCreateViewHolder inflates the row binding and wires the row's virtualRow clicks to
 * AdapterView-style listeners. onBindViewHolder fills text, padding and visibility by item type,
 * then hands divider and background work to a lazily built RendererDelegate. The items list is
 * public and shared with callers, so any edit to it must be followed by the matching adapter
 * notification.
 */
package com.fennoria.trend_list_fragment_impl

import androidx.activity.ComponentActivity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fennoria.core.ui.adapter.RendererDelegate
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.BottomToolbar
import com.fennoria.domain.FontSize
import com.fennoria.domain.Theme
import com.fennoria.shared_core.util.FontUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.timeline_renderer_api.BackgroundHolder
import com.fennoria.trend_list_fragment_impl.databinding.ListRowTrendBinding

import java.util.LinkedList

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import jp.quasatro.util.toCommaSeparatedString

class TrendAdapter constructor(
    private val mActivity: ComponentActivity,
    val items: LinkedList<ListData>,
    logger: MyLogger,
    private val theme: Theme,
    private val onItemClickListener: AdapterView.OnItemClickListener,
    private val onItemLongClickListener: AdapterView.OnItemLongClickListener
) : RecyclerView.Adapter<TrendAdapter.ViewHolder>() {

    /**
     * Resolved once per adapter and applied as the virtualRow background of every created row.
     */
    private val mBackgroundId: Int = SharedUtil.getSelectableItemBackgroundResourceId(mActivity)

    /**
     * Built on the first bind, so the logger constructor parameter is used only by this
     * initializer.
     */
    private val mRendererDelegate by lazy { RendererDelegate(mActivity, logger, theme) }

    class ViewHolder(binding: ListRowTrendBinding) : RecyclerView.ViewHolder(binding.root) {
        val nameText: TextView = binding.nameText
        val tweetCountText: TextView = binding.tweetCountText
        val divider: View = binding.myListDivider
        /**
         * Per-row state passed to both RendererDelegate calls at the end of onBindViewHolder.
         */
        val backgroundHolder = BackgroundHolder()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        // Integer math: if dipToPixel returns 45, padding is 45 * 2 / 3 = 30 px, used on all four
        // sides of both text lines.
        val padding = (TkUtil.dipToPixel(mActivity, FontSize.listTitleSize.toInt()) * 2 / 3)
        when (item.type) {
            ListData.Type.DUMMY_SPACER -> {
                val dummySpacerListData = item as DummySpacerListData
                // Scales the pixel size of the bottom toolbar height plus 2 by the spacer's ratio
                // and truncates it, e.g. 100 px times 0.5 gives 50 px of bottom padding.
                val paddingBottom =
                    (TkUtil.dipToPixel(mActivity.resources, BottomToolbar.height + 2) * dummySpacerListData.heightRatio).toInt()

                // 1行目
                holder.nameText.setPadding(padding, padding, padding, paddingBottom)
                holder.nameText.text = ""

                // 2行目
                holder.tweetCountText.visibility = View.GONE
            }
            ListData.Type.TREND -> {
                // 1行目
                holder.nameText.textSize = FontSize.listTitleSize
                holder.nameText.setTextColor(theme.titleTextColor.value)
                holder.nameText.gravity = Gravity.FILL
                holder.nameText.setPadding(padding, padding, padding, padding)
                val trend = (item as TrendFragment.TrendListData).trend
                holder.nameText.text = trend.name
                FontUtil.setAppTypeface(holder.nameText)

                // 2行目
                val tweetVolume = trend.tweetVolume
                // Rows are recycled, so each branch sets tweetCountText visibility explicitly; a
                // volume of 0 or less hides the second line, otherwise the volume is passed
                // through toCommaSeparatedString into trend_tweet_count.
                if (tweetVolume >= 1) {
                    holder.tweetCountText.visibility = View.VISIBLE
                    holder.tweetCountText.textSize = FontSize.listDateSize
                    holder.tweetCountText.setTextColor(theme.dateTextColor.value)
                    holder.tweetCountText.setLines(1)
                    holder.tweetCountText.gravity = Gravity.FILL
                    holder.tweetCountText.setPadding(padding, padding, padding, padding)
                    holder.tweetCountText.text = mActivity.getString(
                        R.string.trend_tweet_count,
                        tweetVolume.toLong().toCommaSeparatedString
                    )
                    FontUtil.setAppTypeface(holder.tweetCountText)
                } else {
                    holder.tweetCountText.visibility = View.GONE
                }
            }
            else -> {
            }
        }

        // 区切り線・背景色の設定
        mRendererDelegate.prepareDivider(holder.divider, holder.backgroundHolder, position, item, items)

        // Set paddings
        holder.itemView.setPadding(0, 2, 0, 2)

        // Background Color
        mRendererDelegate.prepareBackgroundForCustomBG(holder.itemView, holder.backgroundHolder, item, false, 256)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ListRowTrendBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val root = binding.root
        val holder = ViewHolder(binding)
        // The position is read from absoluteAdapterPosition at click time, so it follows later
        // inserts and removals, and it is RecyclerView.NO_POSITION if the row is no longer bound;
        // the parent argument is always null and the id is always 0.
        binding.virtualRow.setOnClickListener { view ->
            onItemClickListener.onItemClick(null, view, holder.absoluteAdapterPosition, 0)
        }
        binding.virtualRow.setOnLongClickListener { view ->
            onItemLongClickListener.onItemLongClick(null, view, holder.absoluteAdapterPosition, 0)
        }
        binding.virtualRow.setBackgroundResource(mBackgroundId)
        // Stores the holder on the row's root view, so code that has only the view can reach the
        // holder.
        root.tag = holder
        return holder
    }
}
