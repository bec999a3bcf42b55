/*
 * Defines the abstract RecyclerView adapter that timeline screens work against. It exposes the
 * backing LinkedList of ListData rows and the shared TimelineAdapterConfig, plus hooks for emoji
 * redrawing, animation drawables, mute checks and finding the first visible row. Row gestures
 * reach the screen through OnRowClickListeners, a set of nullable lambdas carried in the config.
 * The two string constants are for marking RecyclerView change payloads.
 */
package com.fennoria.timeline_renderer_api

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.View

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.fennoria.db_api.listdata.ListData

import java.util.ArrayList
import java.util.LinkedList

abstract class TimelineAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    abstract fun notifyDataSetChangedForEmojiRedrawing()

    abstract fun findFirstRealVisibleItemPosition(): Int
    abstract fun isSameFragment(fragment: Fragment): Boolean
    abstract fun isSameActivity(activity: Activity): Boolean
    abstract fun storeAnimationDrawable(drawable: Drawable)
    abstract fun setAnimationState(startOrStop: Boolean)
    abstract val animationDrawableCount: Int
    abstract fun isMuting(position: Int): Boolean
    /**
     * The id list may be null, and the meaning of the Boolean result is left to each
     * implementation.
     */
    abstract fun notifyDataSetChangedWithComplementaryRendering(focusedStatusIdList: ArrayList<Int>?): Boolean

    /**
     * This is a LinkedList, so reading a row by index walks the list and costs time in proportion
     * to the position.
     */
    abstract val items: LinkedList<ListData>
    abstract val config: TimelineAdapterConfig

    /**
     * Each handler defaults to null, so a caller can set only the gestures it handles. The
     * long-click variants return Boolean, as Android long-click listeners do, to report whether
     * the event was consumed.
     */
    @Suppress("unused")
    data class OnRowClickListeners(
        val onClick: ((ListData, Int, View) -> Unit)? = null,
        val onLongClick: ((ListData, Int, View) -> Boolean)? = null,
        val onClickSpoilerButton: ((ListData, Int) -> Unit)? = null,
        val onClickThumbnail: ((ListData, Int) -> Unit)? = null,
        val onLongClickThumbnail: ((ListData, Int) -> Boolean)? = null,
        val onClickReplyThumbnail: ((ListData, Int) -> Unit)? = null,
        val onClickPicture: ((View, ListData, Int, Int) -> Unit)? = null,
        val onLongClickPicture: ((View, ListData, Int, Int) -> Boolean)? = null,
        val onClickQuoteArea: ((ListData, Int) -> Unit)? = null,
        val onClickVoteArea: ((ListData, Int) -> Unit)? = null,
        val onClickLinkArea: ((ListData, Int) -> Unit)? = null,
        val onLongClickLinkArea: ((ListData, Int) -> Boolean)? = null,
    )

    companion object {
        @JvmField
        val PAYLOAD_PARTIAL_UPDATE: String = "payload_partial_update"

        @JvmField
        val PAYLOAD_EMOJI_REDRAWING: String = "payload_emoji_redrawing"
    }
}
