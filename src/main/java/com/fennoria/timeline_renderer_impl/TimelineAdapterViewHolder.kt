/*
 * Holds the views of one timeline row, looked up once by id when the holder is made, plus per-row
 * state that the renderer reads and writes between binds. The renderer sizes and fills these
 * views. The holder also carries the background cache, the last bound position, the partial-rebind
 * flag and a Job that scopes the row's coroutines. recreateJob cancels the old Job and makes a
 * fresh one, so work launched for an earlier bind cannot outlive a rebind. coroutineScope must be
 * read after that call to tie new work to the current bind.
 */
package com.fennoria.timeline_renderer_impl

import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.fennoria.core.ui.MyClickableTextView
import com.fennoria.timeline_renderer_api.BackgroundHolder
import com.google.android.flexbox.FlexboxLayout
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * One holder over either row layout (list_row_fennoria1_timeline or list_row_fennoria2_timeline);
 * both carry the same view ids.
 */
class TimelineAdapterViewHolder(viewBinding: ViewBinding) : RecyclerView.ViewHolder(viewBinding.root) {

    /**
     * Pairs a photo slot with its video mark so the renderer can show or hide both by slot index.
     */
    class PhotoImageViews(val photoImage: ImageView, val videoMark: ImageView)

    /**
     * Both row layouts must contain every id looked up here; the result type comes from the
     * property it is assigned to.
     */
    private fun <T : View> v(id: Int): T = itemView.findViewById(id)

    val virtualRow: View = v(R.id.virtual_row)
    val thumbImage: ImageView = v(R.id.thumb_image)
    val replyUserIcon: ImageView = v(R.id.reply_user_thumb_icon)
    val nameLineText: TextView = v(R.id.name_line_text)
    val dateText: TextView = v(R.id.date_text)
    val bodyText: MyClickableTextView = v(R.id.body_text)
    val pinnedTweetLineText: TextView = v(R.id.pinned_tweet_line_text)
    val photoImage1: ImageView = v(R.id.photo_image1)
    val photoImage2: ImageView = v(R.id.photo_image2)
    val photoImage3: ImageView = v(R.id.photo_image3)
    val photoImage4: ImageView = v(R.id.photo_image4)
    val photoImage5: ImageView = v(R.id.photo_image5)
    val photoImage1VideoMark: ImageView = v(R.id.photo_image1_video_mark)
    val photoImage2VideoMark: ImageView = v(R.id.photo_image2_video_mark)
    val photoImage3VideoMark: ImageView = v(R.id.photo_image3_video_mark)
    val photoImage4VideoMark: ImageView = v(R.id.photo_image4_video_mark)
    val photoImage5VideoMark: ImageView = v(R.id.photo_image5_video_mark)
    /**
     * Index order matches the five specs of PictureAreaLayoutAdjustor, so spec i of a layout goes
     * to photoImages[i].
     */
    val photoImages: List<PhotoImageViews> = listOf(
        PhotoImageViews(photoImage1, photoImage1VideoMark),
        PhotoImageViews(photoImage2, photoImage2VideoMark),
        PhotoImageViews(photoImage3, photoImage3VideoMark),
        PhotoImageViews(photoImage4, photoImage4VideoMark),
        PhotoImageViews(photoImage5, photoImage5VideoMark),
    )
    val quoteAreaBorder: View = v(R.id.quote_area_border)
    val quoteAreaTopSpace: View = v(R.id.quote_area_top_space)
    val quoteAreaBottomSpace: View = v(R.id.quote_area_bottom_space)
    val quoteAreaRightSpace: View = v(R.id.quote_area_right_space)
    val quoteNameLineText: TextView = v(R.id.quote_name_line_text)
    val quoteBodyText: TextView = v(R.id.quote_body_text)
    val quotePhotoImage1: ImageView = v(R.id.quote_photo_image1)
    val quotePhotoImage1VideoMark: ImageView = v(R.id.quote_photo_image1_video_mark)
    val voteAreaBorder: View = v(R.id.vote_area_border)
    val voteText: TextView = v(R.id.vote_text)
    val linkUrlImage: ImageView = v(R.id.link_url_image)
    val linkUrlText: TextView = v(R.id.link_url_text)
    val linkUrlBorder: View = v(R.id.link_url_border)
    val errorMessageAreaBorder: View = v(R.id.error_message_area_border)
    val errorMessageText: TextView = v(R.id.error_message_text)
    val spoilerFlexbox: FlexboxLayout = v(R.id.spoiler_flexbox)
    val spoilerText: TextView = v(R.id.spoiler_text)
    val spoilerButton: TextView = v(R.id.spoiler_button)
    val retweetIcon: ImageView = v(R.id.retweet_icon)
    val retweetUserIcon: ImageView = v(R.id.retweet_user_icon)
    val retweetFollowCountLineText: TextView = v(R.id.retweet_follow_count_line_text)
    val linearLayoutForRTLine: LinearLayout = v(R.id.linear_layout_for_rt_line)
    val favoriteSourceLineText: TextView = v(R.id.favorite_source_line_text)
    val followersBar: View = v(R.id.followers_bar)
    val leftLabelColorIndicator: View = v(R.id.left_label_color_indicator)
    val dummySpacer: View = v(R.id.dummy_spacer)
    val divider: View = v(R.id.divider)
    val pagerMoreIcon: ImageView = v(R.id.pager_more_icon)
    val pagerRefreshProgress: ProgressBar = v(R.id.pager_refresh_progress)
    val tweetSelectedMark: ImageView = v(R.id.tweet_selected_mark)
    val statusAreaLeftTopSpace: View = v(R.id.status_area_left_top_space)
    val statusAreaLeftBottomSpace: View = v(R.id.status_area_left_bottom_space)

    /**
     * Every text view of the row; the adapter sets the app font on each of them once.
     */
    val textViews: List<TextView> = listOf(
        nameLineText, dateText, bodyText, pinnedTweetLineText, quoteNameLineText, quoteBodyText,
        voteText, linkUrlText, errorMessageText, spoilerText, spoilerButton, retweetFollowCountLineText,
        favoriteSourceLineText,
    )

    /**
     * The text views that may hold emoji spans, invalidated on an emoji redraw.
     */
    val textViewsWithEmoji: List<TextView> = listOf(
        nameLineText, bodyText, pinnedTweetLineText, quoteNameLineText, quoteBodyText, voteText,
        spoilerText, retweetFollowCountLineText, favoriteSourceLineText,
    )

    /**
     * Resource id of the theme's selectableItemBackground drawable, resolved once when the holder
     * is made.
     */
    val selectableItemBackgroundId: Int = TypedValue().let {
        itemView.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, it, true)
        it.resourceId
    }

    /**
     * Passed to the divider and background setup on each bind so they can reuse the drawables it
     * holds.
     */
    val backgroundHolder = BackgroundHolder()

    /**
     * Position this holder was last bound to.
     */
    var currentPosition: Int = RecyclerView.NO_POSITION

    /**
     * Set for a partial rebind: the photo views keep their images.
     */
    var skipPhotoRendering: Boolean = false

    /**
     * Parent of the row's async work (reply user loading etc.); cancelled on every rebind.
     */
    var job: Job = Job()
        /**
         * Only recreateJob replaces the Job, so the scope's parent is never swapped from outside.
         */
        private set

    /**
     * Builds a new scope on each read, on the Main dispatcher with the current job as parent; work
     * launched through it is cancelled by the next recreateJob.
     */
    val coroutineScope: CoroutineScope
        get() = CoroutineScope(Dispatchers.Main + job)

    /**
     * Logs only when the old job still had running children to cancel, then cancels it and makes a
     * new one. A cancelled Job cannot take new children, so the replacement must exist before
     * anything is launched for the new bind.
     */
    fun recreateJob(logger: MyLogger) {
        if (job.isActive && job.children.any()) {
            logger.dd("cancel row job [$currentPosition]")
        }
        job.cancel()
        job = Job()
    }
}
