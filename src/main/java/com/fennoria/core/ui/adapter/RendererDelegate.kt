package com.fennoria.core.ui.adapter

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.CircleCropTransformation
import com.fennoria.core.util.CoreProfileUtil
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.InstanceName
import com.fennoria.domain.LabelColor
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.pf_timeline_fragment_api.PagerFragment
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_renderer_api.BackgroundHolder
import g3.IconDescription
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory
import twitter4j.User

/**
 * Row-render helpers shared by the list adapters: label colour, user icons, inline icons, divider,
 * spacer and background.
 */
class RendererDelegate(
    private val activity: ComponentActivity,
    private val logger: MyLogger,
    private val theme: Theme,
) {
    fun renderLeftLabelColorIndicator(userId: Long, view: View) =
        renderLeftLabelColorIndicator(InstanceName.twitter, userId, view)

    /**
     * The user's colour label, or nothing (transparent) for users without one.
     */
    fun renderLeftLabelColorIndicator(instanceName: InstanceName, userId: Long, view: View) {
        val color = LabelColor.getUserColor(instanceName, userId)
        view.setBackgroundColor(if (color == LabelColor.LABEL_COLOR_NONE) Color.TRANSPARENT else color.value)
    }

    /**
     * The reply icon overlaps the lower right of the thumbnail.
     */
    fun setReplyUserIconMargin(view: View) {
        val thumb = TkUtil.dipToPixel(activity, TPConfig.thumbnailSizeDip.value)
        view.layoutParams = (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
            leftMargin = thumb / 2
            topMargin = -thumb / 4
        }
    }

    fun prepareIconImageView(imageView: ImageView, user: User, sizeDip: Int, lifecycleOwner: LifecycleOwner, fragment: PagerFragment?) {
        imageView.visibility = View.VISIBLE
        val size = TkUtil.dipToPixel(activity, sizeDip)
        imageView.layoutParams = imageView.layoutParams.apply {
            width = size
            height = size
        }
        val url = if (sizeDip > 48) user.biggerProfileImageURLHttps else user.profileImageURLHttps
        imageView.load(url) {
            lifecycle(lifecycleOwner)
            if (TPConfig.useRoundedThumbnail.value) {
                transformations(CircleCropTransformation())
            }
        }
        logger.dd("icon [@${user.screenName}] page[${fragment?.paneType}]")
    }

    fun addProtectedIcon(ssb: SpannableStringBuilder) = addIcon(ssb, TPIcons.protected, "lock", 0f)

    fun addRetweetIcon(ssb: SpannableStringBuilder) = addIcon(ssb, TPIcons.retweet, "RT", 0f)

    /**
     * Appends the icon as an image over alt (the text a copy gives); a size of 0 takes the list
     * date size.
     */
    fun addIcon(ssb: SpannableStringBuilder, icon: IconWithColor, alt: String, sizeSp: Float) {
        val sp = if (sizeSp <= 0f) com.fennoria.domain.FontSize.listDateSize else sizeSp
        val size = TkUtil.spToPixel(activity, sp).toInt()
        val drawable = IconDescription(activity)
        drawable.icon = icon.icon
        drawable.iconColor = icon.color.value
        drawable.intrinsicWidth = size
        drawable.intrinsicHeight = size
        drawable.setBounds(0, 0, size, size)
        ssb.appendWith(alt).drawable(drawable, 0.15f)
    }

    /**
     * A divider under every row but the last and those above a spacer.
     */
    fun prepareDivider(divider: View, holder: BackgroundHolder, position: Int, data: ListData, items: List<ListData>) {
        val next = items.getOrNull(position + 1)
        if (next == null || next.type == ListData.Type.DUMMY_SPACER || data.type == ListData.Type.DUMMY_SPACER) {
            divider.visibility = View.GONE
            return
        }
        divider.visibility = View.VISIBLE
        val color = theme.listDividerColor.value
        val cached = holder.divider as? ColorDrawable
        if (cached == null || cached.color != color) {
            holder.divider = ColorDrawable(color)
            divider.background = holder.divider
        }
    }

    /**
     * A spacer row as tall as heightRatio of the screen (room to scroll the last row up).
     */
    fun renderDummySpacer(view: View, data: DummySpacerListData) {
        view.visibility = View.VISIBLE
        view.layoutParams = view.layoutParams.apply {
            height = (activity.resources.displayMetrics.heightPixels * data.heightRatio).toInt()
        }
    }

    /**
     * Row background: selection, mention or retweet colour, else the theme's; with a custom
     * background image nothing (the image shows through). gradDiff shifts the bottom colour by that
     * much per channel; GRAD_DIFF_NONE keeps one colour.
     */
    fun prepareBackgroundForCustomBG(view: View, holder: BackgroundHolder, data: ListData, tweetForMe: Boolean, gradDiff: Int) {
        if (theme.customBg) {
            holder.background = null
            holder.backgroundColors = null
            view.background = null
            return
        }
        val status = (data as? StatusListData)?.let { it.status ?: DBCache.sStatusCache.get(it.id) }
        val isRetweet = status?.isRetweet == true
        val color = when {
            data.selected -> Theme.BG_COLOR_FOR_SELECTION
            tweetForMe -> theme.bgMentionColor
            isRetweet -> theme.bgRtColor
            else -> theme.bgColor
        }.value
        val bottom = if (gradDiff == TPColor.GRAD_DIFF_NONE) color else shift(color, gradDiff)
        val colors = intArrayOf(color, bottom)
        if (holder.background != null && holder.backgroundColors?.contentEquals(colors) == true && view.background === holder.background) return
        val drawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
        holder.background = drawable
        holder.backgroundColors = colors
        view.background = drawable
    }

    private fun shift(color: Int, diff: Int): Int = Color.argb(
        Color.alpha(color),
        (Color.red(color) + diff).coerceIn(0, 255),
        (Color.green(color) + diff).coerceIn(0, 255),
        (Color.blue(color) + diff).coerceIn(0, 255),
    )

    companion object {
        fun setBodyTextLineSpacing(textView: TextView) {
            textView.setLineSpacing(0f, 1.1f)
        }

        /**
         * The child of the RecyclerView that holds view.
         */
        fun findRootView(view: View): View? {
            var v: View = view
            while (true) {
                val parent = v.parent ?: return null
                if (parent is RecyclerView) return v
                v = parent as? View ?: return null
            }
        }

        /**
         * Adapter position of the row holding view (the row itself or any view in it); -1 when
         * detached or outside 0 until itemCount.
         */
        fun getItemPosition(view: View, recyclerView: RecyclerView?, itemCount: Int, logger: MyLogger): Int {
            val rv = recyclerView ?: return -1
            val root = findRootView(view) ?: return -1
            val position = rv.getChildAdapterPosition(root)
            if (position !in 0 until itemCount) {
                logger.dd("no position [$position/$itemCount]")
                return -1
            }
            return position
        }

        /**
         * The user saved in the profile cache file of this account, or null.
         */
        fun loadProfileCacheFile(activity: Activity, accountId: AccountId, screenName: ScreenName): User? {
            val json = AccountCacheFileDataStore(accountId, CoreProfileUtil.makeTwitterProfileJsonFilename(screenName))
                .loadAsString() ?: return null
            return try {
                TwitterObjectFactory.createUser(json)
            } catch (e: TwitterException) {
                null
            }
        }
    }
}
