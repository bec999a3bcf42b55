/*
 * Builds each row of a list dialog of emoji reactions. getView inflates a new row or reuses a
 * recycled one, keeping the row's child views in a ViewHolder stored in the view's tag, and render
 * then fills that row from the item at that position. Custom image emoji are loaded into an
 * ImageView sized from their aspect ratio, while text emoji go into a spannable where they may be
 * replaced by image spans. In both cases the reaction count follows. Taps on the emoji area and on
 * the sub-menu button pass the reaction to the item's two callbacks.
 */
package com.fennoria.pf_mst_timeline_fragment_impl.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.text.Html
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.style.AlignmentSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.load
import com.fennoria.core.ui.EmojiImageGetterBase
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_mst_timeline_fragment_impl.R
import com.fennoria.shared_core.AppBaseInterface
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SpannableRange
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.EmojiReaction
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class EmojiReactionDialogAdapter(
    private val mContext: Context,
    resource: Int,
    private val items: List<EmojiReactionItem>,
    private val logger: MyLogger,
    // 絵文字画像表示用
    private val mImageGetter: Html.ImageGetter
) : ArrayAdapter<EmojiReactionItem>(mContext, resource, items), KoinComponent {

    private val emojiHelper: EmojiHelper by inject()
    private val inflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    @SuppressLint("SetTextI18n")
    private fun render(
        position: Int,
        holder: ViewHolder,
        item: EmojiReactionItem,
        view: View?
    ) {
        val emoji = item.emojiReaction
        logger.dd("$position: ${emoji.name}")

        // 絵文字もしくは画像絵文字を表示
        val spannable = SpannableStringBuilder()
        if (emoji.url != null) {
            // 画像絵文字

            // 画像表示あり
            holder.emojiImage.visibility = View.VISIBLE

            // サイズ設定
            val width = emoji.width?.toInt() ?: 1
            // A missing width or height defaults to 1, so an emoji with no size data is drawn in a
            // square box.
            val height = emoji.height ?: 1

            // 高さを基準にアスペクト比から幅を算出
            val lp = holder.emojiImage.layoutParams
            // The row's height from the layout is kept and the width is scaled to match. For
            // example, a layout height of 48 and an emoji of 200x100 give a width of 96.
            lp.width = (lp.height.toFloat() * width / height).toInt()
            holder.emojiImage.layoutParams = lp

            // アニメーション表示
            if (TPConfig.enableAnimationEmoji.value) {
                // The application context must implement AppBaseInterface, or this cast throws.
                // Animated images use the animated URL with this loader; otherwise the static URL
                // is loaded.
                val imageLoader = (context.applicationContext as AppBaseInterface).imageLoaderForAnimation
                holder.emojiImage.load(emoji.url, imageLoader)
            } else {
                holder.emojiImage.load(emoji.staticUrl)
            }
        } else {
            // 絵文字

            // 画像表示なし
            holder.emojiImage.visibility = View.GONE

            // 絵文字を置換
            spannable.appendWith(emoji.name).relativeSize(1.5F)
            // The zoom rate is set on the getter passed in before replacement runs, so emoji
            // replaced below are drawn at that rate.
            if (mImageGetter is EmojiImageGetterBase) {
                mImageGetter.setEmojiCustomZoomRate(2.0F)
            }
            CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(spannable, emojiHelper, mImageGetter)
        }

        // 絵文字テキスト部分を設定
        spannable.appendWith("${emoji.count} ").relativeSize(0.8F)
        // Centring covers the whole text, both the emoji and its count.
        SpannableRange(spannable, 0, spannable.length).apply(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER))
        holder.emojiText.text = spannable

        // 絵文字部分をクリックした時の動作
        holder.emojiLinearLayout.setOnClickListener {
            // Listeners are set again on every render, so a recycled row calls the callbacks of
            // its current item rather than those of the item it showed before.
            item.clickAction(emoji)
        }

        // 自分の絵文字かどうかを示すチェックマーク
        holder.leftCheckMark.setImageDrawable(TPIcons.checkIconWithDefaultColor.toDrawable(context))
        // me is nullable, and null is treated as not the user's own reaction. INVISIBLE keeps the
        // mark's space so the rows stay aligned.
        if (emoji.me == true) {
            holder.leftCheckMark.visibility = View.VISIBLE
        } else {
            holder.leftCheckMark.visibility = View.INVISIBLE
        }

        // SubMenu
        holder.subMenuImageButton.setImageDrawable(IconWithColor(
            TPIcons.listIcon,
            Theme.currentTheme.mySelectDialogItemRightIconColor
        ).toDrawable(context))
        holder.subMenuImageButton.setOnClickListener {
            item.subMenuClickAction(emoji)
        }

        // 上下の余白
        view!!.setPadding(0, 2, 0, 2)
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View? = convertView
        val holder: ViewHolder
        // A new row is built only when there is no recycled view. A recycled row already holds its
        // ViewHolder in its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.list_row_emoji_reactions, null)
            holder = ViewHolder()
            holder.leftCheckMark = view.findViewById<View>(R.id.left_check_mark) as ImageView
            holder.emojiImage = view.findViewById<View>(R.id.emoji_image) as ImageView
            holder.emojiText = view.findViewById<View>(R.id.emoji_text) as TextView
            holder.emojiLinearLayout = view.findViewById<View>(R.id.emoji_linear_layout) as LinearLayout
            holder.subMenuImageButton = view.findViewById<View>(android.R.id.icon1) as ImageButton
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        render(position, holder, items[position], view)

        return view!!
    }

    /**
     * Every lateinit field is set in getView before the holder is placed in the tag, so any holder
     * read back from a tag is complete.
     */
    internal class ViewHolder {
        lateinit var leftCheckMark: ImageView
        lateinit var emojiImage: ImageView
        lateinit var emojiText: TextView
        lateinit var emojiLinearLayout: LinearLayout
        lateinit var subMenuImageButton: ImageButton
    }
}
