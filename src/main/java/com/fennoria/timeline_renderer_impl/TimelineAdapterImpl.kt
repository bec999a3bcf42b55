/*
 * Connects a timeline list to its renderer: rows come from the renderer's item list, each row is
 * built once with one of two layouts, and drawing is handed back to the renderer through doBind.
 * Updates arrive as RecyclerView item changes with a Pair payload: a partial update skips photo
 * work when the status has no link image, and an emoji payload only invalidates text views. Clicks
 * and long clicks from every row land here, are mapped back to an item position and dispatched to
 * the listeners in the config. Animated drawables are tracked through weak references so they can
 * be started or stopped together.
 */
package com.fennoria.timeline_renderer_impl

import android.app.Activity
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.fennoria.core.AppCache
import com.fennoria.core.ui.adapter.RendererDelegate
import com.fennoria.core.util.LinkAreaDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.domain.Stats
import com.fennoria.emoji_api.EmojiImageSpan
import com.fennoria.shared_core.FeatureSwitch
import com.fennoria.shared_core.util.FontUtil
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.shared_core.util.headingText
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_impl.databinding.ListRowFennoria1TimelineBinding
import com.fennoria.timeline_renderer_impl.databinding.ListRowFennoria2TimelineBinding
import java.lang.ref.WeakReference
import java.util.LinkedList
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.fixTextViewFallbackLineSpacingOnAndroid9OrLater
import twitter4j.Status

class TimelineAdapterImpl(
    private val renderer: TimelineRenderer
) : TimelineAdapter(),
    View.OnClickListener,
    View.OnLongClickListener {

    /**
     * Same logger object the renderer uses, so adapter and renderer messages go to one place.
     */
    private val logger: MyLogger = renderer.logger
    /**
     * Set on attach and cleared on detach; position lookups and the notify helpers below read the
     * layout manager through it.
     */
    private var mRecyclerView: RecyclerView? = null

    // 非表示にしたアイテムの位置
    internal val mutingItemPositions = HashSet<Int>()

    /**
     * Weak references let drawables from recycled rows be collected without this list holding
     * them; dead entries are pruned in storeAnimationDrawable.
     */
    private val animationDrawables by lazy { LinkedList<WeakReference<Drawable>>() }


    override val config: TimelineAdapterConfig
        get() = renderer.config

    override val items: LinkedList<ListData>
        get() = renderer.items

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    /**
     * Counts the same list that items exposes and that doBind indexes, so positions handed out by
     * RecyclerView index into it directly.
     */
    override fun getItemCount(): Int {
        return renderer.items.size
    }

    /**
     * Plain bind with no payload: always draws the whole row, photos included.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TimelineAdapterViewHolder) {
            holder.skipPhotoRendering = false
            doBind(holder, position)
        }
    }

    /**
     * False for a null status or when the first link has no complementary data; otherwise true
     * unless imageUrl is an empty string, so a null imageUrl also gives true.
     */
    private fun hasLinkImage(status: Status?): Boolean {
        if (status == null) return false
        val data = LinkAreaDelegate.getFirstLinkComplementaryData(status) ?: return false
        return data.imageUrl?.isEmpty() != true
    }

    /**
     * Only payloads[0] is examined. A recognised payload is served without a full bind; anything
     * else, or a partial update whose row has a link image, falls through to the full bind at the
     * end.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {

        if (holder !is TimelineAdapterViewHolder) return

        if (payloads.isNotEmpty()) {
            val payload = payloads[0] as? Pair<*, *>
            when (payload?.first as? String) {
                "payload_partial_update" -> {
                    // The Boolean is only checked for presence; true and false are handled the
                    // same way.
                    val isCompleteUpdate = payload?.second as? Boolean
                    if (isCompleteUpdate != null) {
                        val item = renderer.items[position]
                        // Rows that are not StatusListData give a null status, so hasLinkImage is
                        // false and they are always partially bound.
                        val status = (item as? StatusListData)?.status
                        val retweetedStatusOrStatus = status?.getRetweetedStatusOrStatus()
                        val hasLinkImage = hasLinkImage(retweetedStatusOrStatus) // リンク先の画像の有無で変化しているかもしれない
                        if (!hasLinkImage) {
                            // このケースなら部分的にレンダリング可
                            holder.skipPhotoRendering = true
                            doBind(holder, position)
                            return
                        } else {
                            logger.dd("$position: [${retweetedStatusOrStatus?.headingText()}...], 部分更新だがリンク先の画像があるので完全更新にする")
                        }
                    }
                }
                "payload_emoji_redrawing" -> {
                    val isRedrawing = payload?.second as? Boolean
                    if (isRedrawing != null) {
                        // 再描画だけ
                        for (textView in holder.textViewsWithEmoji) {
                            if (textView.visibility == View.VISIBLE) {
                                val text = textView.text
                                if (text is Spanned) {
                                    val spans = text.getSpans(0, text.length, EmojiImageSpan::class.java)
                                    if (spans.isNotEmpty()) {
                                        textView.invalidate() // EmojiSpan は再描画させる
                                        Stats.animationEmojiInvalidateCount++
                                    }
                                }
                            }
                        }
                        return
                    }
                }
            }
        }

        // 全体更新
        holder.skipPhotoRendering = false
        // The default RecyclerView implementation forwards to the two-argument onBindViewHolder
        // above, which clears skipPhotoRendering again and calls doBind.
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimelineAdapterViewHolder {
        // Both layouts feed the same holder type, so the rest of this method and the renderer work
        // against either binding.
        val viewBinding: ViewBinding = if (FeatureSwitch.isFennoRia2) {
            ListRowFennoria2TimelineBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        } else {
            ListRowFennoria1TimelineBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        }
        val view = viewBinding.root

        val holder = TimelineAdapterViewHolder(viewBinding)

        // Listeners are attached once per holder, not per bind; onClick and onLongClick tell the
        // targets apart by view id.
        holder.virtualRow.setOnClickListener(this)
        holder.virtualRow.setOnLongClickListener(this)
        holder.setImageClickListener(this)
        holder.setImageLongClickListener(this)
        holder.spoilerButton.setOnClickListener(this)
        holder.quoteAreaBorder.setOnClickListener(this)
        holder.voteAreaBorder.setOnClickListener(this)
        holder.errorMessageAreaBorder.setOnClickListener(this)
        holder.linkUrlBorder.setOnClickListener(this)

        // set font for all TextView
        for (textView in holder.textViews) {
            // Applied to every text view the holder lists, before the typeface.
            fixTextViewFallbackLineSpacingOnAndroid9OrLater(textView)
            FontUtil.setAppTypeface(textView)
        }

        // adjust line spacing of body texts
        listOf(
            holder.bodyText,
            holder.quoteBodyText,
            holder.voteText,
        ).forEach {
            RendererDelegate.setBodyTextLineSpacing(it)
        }

        // Gives the row its pressed and selected feedback.
        holder.virtualRow.setBackgroundResource(holder.selectableItemBackgroundId)

        view.tag = holder
        return holder
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Clearing the reference stops the adapter from keeping the detached RecyclerView alive;
        // later position lookups then get a null RecyclerView.
        this.mRecyclerView = null
    }

    /**
     * Walks from the tapped child to the row root to find the position; a negative position or a
     * missing listener set ends the click with no action.
     */
    override fun onClick(v: View) {
        val rootView = RendererDelegate.findRootView(v) ?: return
        val position = getItemPosition(rootView)
        if (position < 0) return
        logger.dd("[$position]")

        // タップしたツイートデータを取得
        val item = renderer.items[position]
        val onRowClickListeners = renderer.config.onRowClickListeners ?: return
        when (v.id) {
            R.id.virtual_row, R.id.list_row_root -> onRowClickListeners.onClick?.invoke(item, position, v)
            R.id.spoiler_button -> onRowClickListeners.onClickSpoilerButton?.invoke(item, position)
            R.id.quote_area_border -> onRowClickListeners.onClickQuoteArea?.invoke(item, position)
            R.id.vote_area_border -> onRowClickListeners.onClickVoteArea?.invoke(item, position)
            R.id.thumb_image -> onRowClickListeners.onClickThumbnail?.invoke(item, position)
            R.id.reply_user_thumb_icon -> onRowClickListeners.onClickReplyThumbnail?.invoke(item, position)
            // Photo views 1 to 5, and their video marks, map to picture indexes 0 to 4.
            R.id.photo_image1, R.id.photo_image1_video_mark -> onRowClickListeners.onClickPicture?.invoke(v, item, position, 0)
            R.id.photo_image2, R.id.photo_image2_video_mark -> onRowClickListeners.onClickPicture?.invoke(v, item, position, 1)
            R.id.photo_image3, R.id.photo_image3_video_mark -> onRowClickListeners.onClickPicture?.invoke(v, item, position, 2)
            R.id.photo_image4, R.id.photo_image4_video_mark -> onRowClickListeners.onClickPicture?.invoke(v, item, position, 3)
            R.id.photo_image5, R.id.photo_image5_video_mark -> onRowClickListeners.onClickPicture?.invoke(v, item, position, 4)
            // This target only logs the message split into lines; no listener is called.
            R.id.error_message_area_border -> {
                val textView = rootView.findViewById<TextView>(R.id.error_message_text)
                val url = textView.text
                val lines = url.split('\n')
                logger.dd("エラーメッセージのクリック[$lines]")
            }
            R.id.link_url_border, R.id.link_url_image -> onRowClickListeners.onClickLinkArea?.invoke(item, position)
            else -> {}
        }
    }

    /**
     * Returns the listener's result, or false when the listener is missing, the position is not
     * found or the view id has no long-click mapping, so the event is then left unconsumed.
     */
    override fun onLongClick(v: View): Boolean {
        val rootView = RendererDelegate.findRootView(v) ?: return false
        val position = getItemPosition(rootView)
        if (position < 0) return false
        logger.dd("[$position]")

        // タップしたツイートデータを取得
        val item = renderer.items[position]
        val onRowClickListeners = renderer.config.onRowClickListeners ?: return false
        when (v.id) {
            R.id.virtual_row, R.id.list_row_root -> return onRowClickListeners.onLongClick?.invoke(item, position, v) ?: false
            R.id.thumb_image -> return onRowClickListeners.onLongClickThumbnail?.invoke(item, position) ?: false
            R.id.photo_image1, R.id.photo_image1_video_mark -> return onRowClickListeners.onLongClickPicture?.invoke(v, item, position, 0) ?: false
            R.id.photo_image2, R.id.photo_image2_video_mark -> return onRowClickListeners.onLongClickPicture?.invoke(v, item, position, 1) ?: false
            R.id.photo_image3, R.id.photo_image3_video_mark -> return onRowClickListeners.onLongClickPicture?.invoke(v, item, position, 2) ?: false
            R.id.photo_image4, R.id.photo_image4_video_mark -> return onRowClickListeners.onLongClickPicture?.invoke(v, item, position, 3) ?: false
            R.id.photo_image5, R.id.photo_image5_video_mark -> return onRowClickListeners.onLongClickPicture?.invoke(v, item, position, 4) ?: false
            R.id.link_url_border, R.id.link_url_image -> return onRowClickListeners.onLongClickLinkArea?.invoke(item, position) ?: false
        }
        return false
    }

    override val animationDrawableCount: Int
        get() = animationDrawables.count { it.get() != null }

    /**
     * Sends the emoji payload to each visible row, clamped to valid positions: with no visible
     * rows both finders return -1, the first becomes 0, the last stays -1, and the range 0..-1 is
     * empty.
     */
    override fun notifyDataSetChangedForEmojiRedrawing() {
        val manager = this.mRecyclerView?.layoutManager as LinearLayoutManager
        val firstVisibleViewPosition = manager.findFirstVisibleItemPosition().coerceAtLeast(0)
        val lastVisibleViewPosition = manager.findLastVisibleItemPosition().coerceAtMost(manager.itemCount - 1)
        // Reset before the loop so the count only reflects invalidations from this pass.
        Stats.animationEmojiInvalidateCount = 0
        for (position in firstVisibleViewPosition..lastVisibleViewPosition) {
            notifyItemChanged(position, "payload_emoji_redrawing" to true)
        }
    }

    /**
     * Each listed row, or every row when the list is null, receives the partial update payload;
     * onBindViewHolder then decides per row whether a partial bind is enough. Always returns true.
     */
    override fun notifyDataSetChangedWithComplementaryRendering(changedIndexes: ArrayList<Int>?): Boolean {

        val positions = if (changedIndexes == null) {
            // itemCount minus one makes the range inclusive; an empty list gives 0..-1, which
            // sends nothing.
            val items = (mRecyclerView?.layoutManager as LinearLayoutManager).itemCount - 1
            logger.dd("対象行: [0 to $items], caller: ${MyLog.callerMethodName}")
            (0..items) // 全更新
        } else {
            logger.dd("補完行: [${changedIndexes.joinToString(",")}], caller: ${MyLog.callerMethodName}")
            changedIndexes
        }

        for (position in positions) {
            // 部分的な更新イベントを投げる
            notifyItemChanged(position, "payload_partial_update" to true)
        }
        return true
    }

    private fun doBind(holder: TimelineAdapterViewHolder, position: Int) {
        // Cancelling before the new bind keeps work started for the previous item from finishing
        // into this row.
        holder.recreateJob(logger) // 非同期タスクが動作しているかもしれないのでキャンセルして再作成する
        // Stored before rendering so the holder knows which position it was bound to.
        holder.currentPosition = position    // バインド時の位置を保持する

        // ダミーの URL TAGをセット
        holder.setDummyUrlTagsToPhotoImagesIfNull()

        val item = renderer.items[position]
        renderer.render(holder, position, item)
    }

    override fun isSameActivity(activity: Activity): Boolean {
        // Identity comparison, so only the very same instance matches.
        return renderer.mActivity === activity
    }

    override fun isSameFragment(fragment: Fragment): Boolean {
        return renderer.fragment === fragment
    }

    override fun isMuting(position: Int): Boolean {
        return mutingItemPositions.contains(position)
    }

    /**
     * Example with both flags set and items [muted status, retweet, plain status]: index 0 is
     * skipped as muted, index 1 as a retweet, and 2 is returned. Any non-status item is returned
     * at once, even if hidden statuses come before it.
     */
    override fun findFirstRealVisibleItemPosition(): Int {
        val enableMute = config.enableMute // 非表示リスト対象にする
        val disableRetweets = config.disableRetweets // リツイートを非表示

        for (i in 0 until itemCount) {
            val item = renderer.items[i]
            if (item.type != ListData.Type.STATUS) {
                return i // ステータス以外ならそれを返す
            }
            val id = item.id
            // ミュートを考慮
            if (enableMute && AppCache.sMuteStatusIdCache.get(id) != null) {
                // ミュート対象
                continue
            }
            // リツイートを非表示にするかどうか
            if (!disableRetweets) {
                return i
            }
            // An item typed STATUS that is not StatusListData has a null status and is returned
            // here as visible.
            val status = (item as? StatusListData)?.status
            if (status?.isRetweet != true) {
                return i
            }
        }
        return RecyclerView.NO_POSITION // 非表示のみ
    }

    private fun getItemPosition(view: View): Int {
        // Passes the current item count so the delegate can check the position against the list.
        return RendererDelegate.getItemPosition(view, mRecyclerView, renderer.items.size, logger)
    }

    /**
     * Entries that were collected are skipped, and each drawable is only started when stopped or
     * stopped when running.
     */
    override fun setAnimationState(animate: Boolean) {
        for (drawableRef in animationDrawables) {
            val drawable = drawableRef.get() ?: continue
            if (animate) {
                if (drawable is Animatable && !drawable.isRunning) {
                    drawable.start()
                }
            } else {
                if (drawable is Animatable && drawable.isRunning) {
                    drawable.stop()
                }
            }
        }
    }

    override fun storeAnimationDrawable(drawable: Drawable) {
        animationDrawables.add(WeakReference(drawable))
        // Only cleared references are removed, so while 500 or more drawables are still alive the
        // list stays that large and this pruning runs on every add.
        if (animationDrawables.size >= 500) {
            animationDrawables.removeAll { it.get() == null }
        }
    }
}
