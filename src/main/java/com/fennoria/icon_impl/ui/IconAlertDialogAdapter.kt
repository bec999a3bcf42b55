/*
 * Binds icon list items to the rows of an alert dialog list. getView lets ArrayAdapter inflate or
 * reuse the row, picks the left icon from a URL, a drawable or a resource id, starts any remote
 * loads through Coil, and wires the color indicator, right button and click listeners. Each remote
 * load stamps the TextView tag with its icon URL before enqueueing, and the async callbacks draw
 * only while the tag still matches, so a recycled row does not show an image requested for an
 * earlier item. A sub icon load starts only after its main icon arrives and is checked against the
 * same tag.
 */
package com.fennoria.icon_impl.ui

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.request.ImageRequest
import coil.target.Target
import com.fennoria.domain.IconSize
import com.fennoria.domain.LabelColor
import com.fennoria.icon_api.IconItem
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_impl.IconItemImpl
import com.fennoria.icon_impl.R
import com.fennoria.shared_core.ui.SubIconDrawable
import com.fennoria.shared_core.util.TPImageUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.fixBounds
import jp.quasatro.util.fixTextViewFallbackLineSpacingOnAndroid9OrLater

/**
 * The second and third arguments reach ArrayAdapter in its own order, layout then text view id,
 * which is why createAdapter passes the layout first despite the parameter names.
 */
internal class IconAlertDialogAdapter(
    context: Context,
    textViewResourceId: Int,
    resource: Int,
    objects: List<IconItem>,
    private val onClickListener: DialogInterface.OnClickListener?,
    private val onLongClickListener: ((Int) -> Boolean)?
) :
    ArrayAdapter<IconItem>(context, textViewResourceId, resource, objects) {

    companion object {
        /**
         * Row click handlers (IconAdapterClickHandler and the others in this package) call these.
         */
        @JvmStatic
        fun onTextClickListener(position: Int, adapter: IconAlertDialogAdapter, view: View) {
            MyLog.dd("▼text's click(2)[$position]")
            // The dialog argument is null, so the listener can rely only on the position.
            adapter.onClickListener?.onClick(null, position)
        }

        @JvmStatic
        fun onTextLongClick(adapter: IconAlertDialogAdapter, position: Int, view: View): Boolean {
            // With no long click listener the long click counts as not consumed.
            return adapter.onLongClickListener?.invoke(position) ?: false
        }

        @JvmStatic
        fun onSubMenuIconClick(position: Int, item: IconItemImpl, view: View) {
            MyLog.dd("▼sub menu icon click[$position]")
            item.rightIconClickAction?.invoke()
        }

        @JvmStatic
        fun onTextClick(position: Int, item: IconItemImpl, view: View) {
            MyLog.dd("▼text's click(1)[$position]")
            item.clickAction?.invoke()
        }

        fun createAdapter(
            context: Context,
            items: ArrayList<out IconItem>,
            listener: DialogInterface.OnClickListener? = null,
            onLongClickListener: ((Int) -> Boolean)? = null
        ): ArrayAdapter<IconItem> {
            return IconAlertDialogAdapter(
                context,
                R.layout.icon_alert_dialog_item,
                android.R.id.text1,
                items,
                listener,
                onLongClickListener
            )
        }
    }

    fun loadSubIcon(
        tv: TextView,
        d: Drawable,
        subIconImageUrl: String,
        leftSubIconRate: Float,
        leftIconSizeDip: IconSize,
        iconUrl: String
    ) {
        MyLog.dd("start load sub icon[${subIconImageUrl}]")
        val context = context
        // Errors are ignored, so a failed sub icon leaves the main icon shown alone.
        val req = ImageRequest.Builder(context).data(subIconImageUrl).target(
            object : Target {
                override fun onError(error: Drawable?) {}
                override fun onStart(placeholder: Drawable?) {}
                override fun onSuccess(result: Drawable) {
                    // load済のタグとviewのタグが一致すれば表示する
                    if (tv.tag == iconUrl) {
                        val actualWidth = result.intrinsicWidth
                        val actualHeight = result.intrinsicHeight
                        val bitmap = result.toBitmap()
                        val resizedDrawable = TPImageUtil.getResizedImage(
                            context,
                            bitmap,
                            leftIconSizeDip,
                            false
                        )
                        resizedDrawable?.fixBounds()
                        MyLog.dd("loaded: url[${subIconImageUrl}], actual[${actualWidth}x${actualHeight} -> ${resizedDrawable?.intrinsicWidth}x${resizedDrawable?.intrinsicHeight}]")
                        if (resizedDrawable != null) {
                            // d is the resized main icon from prepareLeftIcon; the combined
                            // drawable replaces it as the row's left icon, and leftSubIconRate
                            // (0.4 by default) is passed to SubIconDrawable unchanged.
                            val subIconDrawable = SubIconDrawable(d, resizedDrawable, leftSubIconRate, false)
                            tv.setCompoundDrawablesWithIntrinsicBounds(subIconDrawable, null, null, null)
                        }
                    }
                }
            }
        ).build()
        // enqueue returns at once; Coil calls the target later on the main thread.
        Coil.imageLoader(req.context).enqueue(req)
    }

    private fun prepareFaviconLoad(
        tv: TextView,
        faviconBaseUrl: String,
        iconItemImpl: IconItemImpl
    ) {
        // https://www.google.com/s2/favicons?sz=128&domain=youtu.be
        val faviconDomain = when (val domain = Uri.parse(faviconBaseUrl).host) {
            "youtu.be" -> "youtube.com" // youtu.be は youtube.com に置き換える
            else -> domain
        }
        // For a youtu.be link the domain becomes youtube.com; a string without a scheme has no
        // host, and the template then writes null into the query.
        val faviconUrl = "https://www.google.com/s2/favicons?sz=128&domain=$faviconDomain"
        MyLog.dd("favicon url[$faviconUrl]")
        // The favicon uses the normal left icon path with no sub icon and no rounding, so it
        // retags the view and takes over from any left icon URL load already started for this row.
        prepareLeftIcon(tv = tv, iconUrl = faviconUrl, subIconUrl = null, iconItemImpl = iconItemImpl, rounded = false)
    }

    private fun prepareLeftIcon(
        tv: TextView,
        iconUrl: String,
        subIconUrl: String?,
        iconItemImpl: IconItemImpl,
        rounded: Boolean
    ) {
        val context = context
        // Set before enqueueing so the callback below can tell whether this view has since been
        // rebound to another URL or reset by getView.
        tv.tag = iconUrl

        // 直接URL指定画像の読み込み
        IconAlertDialogUtil.setDefaultPlaceHolderToTextView(tv, iconItemImpl)
        // Only logged; the actual scaling uses leftIconSizeDip in getResizedImage.
        val desiredSize = iconItemImpl.leftIconSizeDip.toPixel(context)
        val req = ImageRequest.Builder(context).data(iconUrl).target(
            object : Target {
                override fun onError(error: Drawable?) {}
                override fun onStart(placeholder: Drawable?) {}
                override fun onSuccess(result: Drawable) {
                    // load済のタグとviewのタグが一致すれば表示する
                    if (tv.tag == iconUrl) {
                        val actualWidth = result.intrinsicWidth
                        val actualHeight = result.intrinsicHeight
                        val bitmap = result.toBitmap()
                        val resizedDrawable =
                            TPImageUtil.getResizedImage(context, bitmap, iconItemImpl.leftIconSizeDip, rounded)
                        MyLog.dd("url[${iconUrl}], desired[${desiredSize}], actual[${actualWidth}x${actualHeight} -> ${resizedDrawable?.intrinsicWidth}x${resizedDrawable?.intrinsicHeight}]")
                        // A null resize result removes the placeholder and leaves no left icon.
                        tv.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null)
                        // The sub icon is requested only after the main icon is drawn, because it
                        // is composed on top of the resized main drawable.
                        if (resizedDrawable != null && subIconUrl != null) {
                            this@IconAlertDialogAdapter.loadSubIcon(
                                tv,
                                resizedDrawable,
                                subIconUrl,
                                iconItemImpl.leftSubIconRate,
                                iconItemImpl.leftIconSizeDip,
                                iconUrl
                            )
                        }
                    }
                }
            }
        ).build()
        Coil.imageLoader(req.context).enqueue(req)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // ArrayAdapter inflates or reuses the row and sets text1 to the item's toString text.
        val rowView = super.getView(position, convertView, parent)
        val textView = rowView.findViewById<TextView>(android.R.id.text1)!!

        fixTextViewFallbackLineSpacingOnAndroid9OrLater(textView)

        // タグを初期化する
        textView.tag = ""

        val context = context
        // Items of other IconItem types get a blank, non-clickable row; icon, indicator, button
        // and listeners are reset because the row may be recycled from an IconItemImpl.
        val itemAsImpl = getItem(position) as? IconItemImpl
        if (itemAsImpl == null) {
            MyLog.ee("item is null")
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            rowView.findViewById<View>(R.id.left_label_color_indicator)?.visibility = View.INVISIBLE
            rowView.findViewById<ImageButton>(android.R.id.icon1)?.visibility = View.GONE
            textView.setOnClickListener(null)
            textView.setOnLongClickListener(null)
            textView.isClickable = false
            textView.isLongClickable = false
            return rowView
        }

        // Priority is leftIconUrl, then iconDrawable, then iconId; an iconId of 0 clears the left
        // icon.
        if (itemAsImpl.leftIconUrl != null) {
            // 直接URL指定画像の読み込み
            prepareLeftIcon(
                tv = textView,
                iconUrl = itemAsImpl.leftIconUrl!!,
                subIconUrl = itemAsImpl.leftSubIconUrl,
                iconItemImpl = itemAsImpl,
                rounded = itemAsImpl.leftIconRounded
            )
        } else if (itemAsImpl.iconDrawable != null) {
            // 自力読み込み済みアイコンを設定
            val drawable = itemAsImpl.iconDrawable!!
            textView.setCompoundDrawablesWithIntrinsicBounds(
                TPImageUtil.getRoundedDrawable(context, drawable, itemAsImpl.leftIconRounded),
                null,
                null,
                null
            )
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(itemAsImpl.iconId, 0, 0, 0)
        }

        // faviconの設定
        if (itemAsImpl.faviconLoadBaseUrl != null) {
            // Runs after the left icon choice, so a favicon page wins: its load retags the view
            // and any pending leftIconUrl result is dropped.
            prepareFaviconLoad(textView, itemAsImpl.faviconLoadBaseUrl!!, itemAsImpl)
        }

        // Only a SpannableStringBuilder is set directly, keeping spans that toString would lose.
        if (itemAsImpl.text is SpannableStringBuilder) {
            textView.text = itemAsImpl.text
        }

        val colorIndicatorView = rowView.findViewById<View>(R.id.left_label_color_indicator)!!
        if (itemAsImpl.leftLabelColor == LabelColor.LABEL_COLOR_NONE) {
            colorIndicatorView.setVisibility(View.INVISIBLE)
        } else {
            colorIndicatorView.setVisibility(View.VISIBLE)
            colorIndicatorView.setBackgroundColor(itemAsImpl.leftLabelColor.value)
        }

        // drawablePaddingの指定
        run {
            val density = context.resources.displayMetrics.density
            // Rounds 5dp to pixels, then doubles: density 2.625 gives 13.625, truncated to 13, so
            // the padding is 26px.
            val dp5 = (5 * density + 0.5f).toInt()
            textView.setCompoundDrawablePadding(2 * dp5)
        }

        val imageButton = rowView.findViewById<ImageButton>(android.R.id.icon1) as ImageButton
        // A right click action switches the text click to the item's own handler; otherwise the
        // text click goes to the dialog listener, or the text is made non-clickable.
        if (itemAsImpl.rightIconClickAction != null) {
            imageButton.visibility = View.VISIBLE
            imageButton.setOnClickListener(IconItemClickHandler(position, itemAsImpl))
            imageButton.setImageDrawable(itemAsImpl.rightIcon?.toDrawable(context))

            // add padding
            val paddingDp = 3
            // Truncated without rounding: density 2.625 gives 7.875, so 7px on each side.
            val paddingPixel = (paddingDp * context.resources.displayMetrics.density).toInt()
            imageButton.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel)

            textView.setOnClickListener(IconItemSecondaryClickHandler(position, itemAsImpl))
        } else {
            imageButton.visibility = View.GONE
            if (onClickListener != null) {
                textView.setOnClickListener(IconAdapterClickHandler(position, this))
            } else {
                textView.setOnClickListener(null)
                textView.isClickable = false
            }
        }
        if (onLongClickListener != null) {
            // The listener's result tells the view whether the long click was consumed.
            textView.setOnLongClickListener(IconAdapterLongClickHandler(this, position))
        }
        return rowView
    }
}
