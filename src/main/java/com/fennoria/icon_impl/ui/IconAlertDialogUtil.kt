/*
 * Sets a left placeholder icon on a row's TextView while a remote icon loads, falling back from
 * the item's drawable to its resource id, and to a dummy image when the item is null or has no
 * drawable and an iconId of 0.
 */
package com.fennoria.icon_impl.ui

import android.widget.TextView
import com.fennoria.icon_api.IconItem
import com.fennoria.icon_impl.R

object IconAlertDialogUtil {

    fun setDefaultPlaceHolderToTextView(tv: TextView, item: IconItem?) {
        when {
            item == null -> {
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dummy_image, 0, 0, 0)
            }
            item.iconDrawable != null -> {
                tv.setCompoundDrawablesWithIntrinsicBounds(item.iconDrawable, null, null, null)
            }
            item.iconId != 0 -> {
                tv.setCompoundDrawablesWithIntrinsicBounds(item.iconId, 0, 0, 0)
            }
            else -> {
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dummy_image, 0, 0, 0)
            }
        }
    }
}
