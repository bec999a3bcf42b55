/*
 * Fills each row with the user's name and screen name, then loads the profile icon asynchronously
 * with Coil and places it to the left of the text. When an image getter is given and the user has
 * emojis, the name is HTML-escaped and each :shortcode: becomes an img tag. Html.fromHtml then
 * hands those tags to the getter. Otherwise the row gets plain text.
 */
package com.fennoria.core.dialog

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import coil.imageLoader
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.fennoria.db_api.model.UserInfo
import jp.quasatro.util.TkUtil

/**
 * One row per user: icon, name and @screenName. With an image getter, the custom emojis of a
 * Mastodon name are drawn through it.
 */
class ScreenNameSelectDialogAdapter(
    context: Context,
    private val resource: Int,
    objects: List<UserInfo>,
    private val imageGetter: Html.ImageGetter? = null,
) : ArrayAdapter<UserInfo>(context, resource, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        // Works with a layout whose root is the TextView or that holds one with id text1. If
        // neither exists, or the item is missing, the row is returned as the superclass filled it.
        val textView = (view as? TextView ?: view.findViewById(android.R.id.text1)) ?: return view
        val item = getItem(position) ?: return view

        // Escaping first keeps <, > and & in a display name from being read as markup once the img
        // tags are added.
        val name = TextUtils.htmlEncode(item.name)
        val emojis = item.emojis
        textView.text = if (imageGetter != null && !emojis.isNullOrEmpty()) {
            var html = name
            for (emoji in emojis) {
                html = html.replace(":${emoji.shortcode}:", "<img src=\"${emoji.url}\"/>")
            }
            Html.fromHtml("$html @${item.screenName.rawValue}", Html.FROM_HTML_MODE_LEGACY, imageGetter, null)
        } else {
            "${item.name} @${item.screenName.rawValue}"
        }

        // The icon arrives later: the tag keeps a recycled row from getting another user's icon.
        textView.tag = item.profileUrl
        // Clears the icon left over from the recycled view, so the old user's picture is not shown
        // while the new one loads.
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        // For example, 32 dp is 96 px at 3x density. The icon is loaded and circle-cropped at that
        // size, then padded by a quarter of it, which is 24 px.
        val size = TkUtil.dipToPixel(context, 32)
        val request = ImageRequest.Builder(context)
            .data(item.profileUrl)
            .size(size, size)
            .transformations(CircleCropTransformation())
            .target { drawable ->
                if (textView.tag == item.profileUrl) {
                    // setCompoundDrawables uses the drawable's current bounds as they are, so the
                    // bounds must be set here.
                    drawable.setBounds(0, 0, size, size)
                    textView.setCompoundDrawables(drawable, null, null, null)
                    textView.compoundDrawablePadding = size / 4
                }
            }
            .build()
        context.imageLoader.enqueue(request)
        return view
    }
}
