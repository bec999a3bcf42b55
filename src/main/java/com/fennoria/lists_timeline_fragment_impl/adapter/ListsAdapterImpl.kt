/*
 * RecyclerView adapter that shows the renderer's items, handing each bind to renderer.render and
 * building rows with fonts, line spacing and a selectable background. It registers itself as the
 * click and long-click listener on every row's virtual row and thumbnail, and at event time
 * resolves the row position from the clicked view, then forwards to the matching callback in
 * renderer.config.onRowClickListeners. The attached RecyclerView is kept between attach and detach
 * because position lookup needs it. The add-to-tab image has its own lambda that passes the
 * current check state and a failure callback.
 */
package com.fennoria.lists_timeline_fragment_impl.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.fennoria.core.ui.adapter.RendererDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.lists_timeline_fragment_impl.R
import com.fennoria.lists_timeline_fragment_impl.databinding.ListRowListsBinding
import com.fennoria.shared_core.util.FontUtil

import java.util.LinkedList

import jp.quasatro.util.MyLogger
import jp.quasatro.util.fixTextViewFallbackLineSpacingOnAndroid9OrLater

class ListsAdapterImpl(private val renderer: ListsRenderer) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        View.OnClickListener, View.OnLongClickListener {

    /**
     * Non-null only between onAttachedToRecyclerView and onDetachedFromRecyclerView;
     * getItemPosition passes it to RendererDelegate along with the item count.
     */
    private var mRecyclerView: RecyclerView? = null
    private val logger: MyLogger = renderer.logger

    /**
     * Every caller treats a negative result as no valid row and returns early without touching
     * items.
     */
    private fun getItemPosition(view: View): Int {
        return RendererDelegate.getItemPosition(view, mRecyclerView, renderer.items.size, logger)
    }

    override fun getItemCount(): Int {
        return renderer.items.size
    }

    val items: LinkedList<ListData>
        get() = renderer.items

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    //region RecyclerView.Adapter Members
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders of any other type are left unbound.
        if (holder !is ListsAdapterViewHolder) {
            return
        }
        val listData = renderer.items[position]
        renderer.render(holder, position, listData)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListsAdapterViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val binding = ListRowListsBinding.inflate(layoutInflater, parent, false)

        val rootView = binding.root
        val holder = ListsAdapterViewHolder(binding)

        // One adapter instance listens for every row; onClick and onLongClick tell the row area
        // from the thumbnail by v.id.
        binding.virtualRow.setOnClickListener(this)
        binding.virtualRow.setOnLongClickListener(this)
        holder.binding.thumbImage.setOnClickListener(this)
        holder.binding.thumbImage.setOnLongClickListener(this)
        // Position is resolved from rootView when tapped, not captured here, because a holder is
        // reused for different positions.
        holder.binding.addToTabImageView.setOnClickListener { v ->
            onAddToTabChecked(this, rootView, holder, v)
        }

        // (汎用)フォント設定
        arrayListOf(
            holder.binding.nameLineText,
            holder.binding.bodyText,
            holder.binding.memberCountLineText
        ).forEach {
            // Applied once per created row, so rebinding in onBindViewHolder does not repeat the
            // font setup.
            it.fixTextViewFallbackLineSpacingOnAndroid9OrLater()
            FontUtil.setAppTypeface(it)
        }
        // リスト説明だけ行間の微調整をする
        RendererDelegate.setBodyTextLineSpacing(holder.binding.bodyText)

        binding.virtualRow.setBackgroundResource(holder.selectableItemBackgroundId)

        rootView.tag = holder

        return holder
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        mRecyclerView = null
    }
    //endregion

    //region Callbacks

    override fun onClick(v: View) {
        val position = getItemPosition(v)
        if (position < 0) return

        logger.dd("onClick[$position]")
        val listData = renderer.items[position]

        renderer.config.onRowClickListeners?.let {
            when (v.id) {
                R.id.virtual_row, R.id.list_row_root -> {
                    it.onClick?.invoke(listData, position, v)
                }
                R.id.thumb_image -> {
                    it.onClickThumbnail?.invoke(listData, position)
                }
            }
        }
    }

    override fun onLongClick(v: View): Boolean {
        val position = getItemPosition(v)
        if (position < 0) return false

        val listData = renderer.items[position]
        var haveLongClickListener = false

        renderer.config.onRowClickListeners?.let {
            // The else branch returns false from onLongClick itself, so views with other ids never
            // reach the listener check below.
            val consume = when (v.id) {
                R.id.virtual_row, R.id.list_row_root -> {
                    it.onLongClick?.invoke(listData, position, v)
                }
                R.id.thumb_image -> {
                    it.onLongClickThumbnail?.invoke(listData, position)
                }
                else -> {
                    return false
                }
            }
            // A missing listener yields null and leaves the result false, so the long click is
            // reported as not consumed.
            consume?.let { c ->
                haveLongClickListener = c
            }
        }

        return haveLongClickListener
    }

    companion object {

        /**
         * Kept in the companion and given the adapter explicitly; it reaches renderer, logger and
         * getItemPosition through impl.
         */
        private fun onAddToTabChecked(
            impl: ListsAdapterImpl,
            rootView: FrameLayout,
            holder: ListsAdapterViewHolder,
            view: View,
        ) {
            val position = impl.getItemPosition(rootView)
            if (position < 0) return

            // The check state is read from the image view's tag, which must hold a Boolean here,
            // or the cast throws.
            val checked = holder.binding.addToTabImageView.tag as Boolean
            impl.logger.dd("onCheckedChange[$position][$checked]")
            val listData = impl.renderer.items[position]

            impl.renderer.config.onRowClickListeners?.let {
                // The trailing lambda is the onFailCallback; when the listener calls it, the row
                // at that position is re-bound so render runs again for it.
                it.onCheckedChangingListener?.invoke(listData, position, checked) {
                    impl.logger.ii("do check")
                    impl.notifyItemChanged(position)
                }
            }
        }
    }
    //endregion
}
