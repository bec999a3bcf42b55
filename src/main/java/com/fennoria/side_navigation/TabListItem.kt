/*
 * Groupie item for one row of the side navigation tab list. bind fills the row's left color strip,
 * the tab icon, the text color and a text span that puts an auto-update icon before the tab name
 * when the tab updates itself. setLeftLabelColorIndicatorEnable switches the strip between gray
 * and transparent and reports whether the color changed, so a caller can rebind only rows that
 * differ.
 */
package com.fennoria.side_navigation

import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.view.View
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.main.R
import com.fennoria.main.databinding.NavigationDrawerItemBinding
import com.fennoria.shared_core.util.TPImageUtil
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyContext

/**
 * The item id is the hash of tabName taken at construction, so assigning a new tabName later does
 * not change the id.
 */
data class TabListItem(
    val index: Int,
    private val tabIcon: Drawable,
    var tabName: String,
    private val color: TPColor,
    var leftLabelColor: TPColor,
    val useAutoUpdate: Boolean
) : com.xwray.groupie.viewbinding.BindableItem<NavigationDrawerItemBinding>(tabName.hashCode().toLong()) {

    override fun bind(viewBinding: NavigationDrawerItemBinding, position: Int) {
        viewBinding.leftColorLabelIndicator.setBackgroundColor(leftLabelColor.value)

        val sb = SpannableStringBuilder()

        // 自動更新タブの場合は更新アイコン表示を追加
        if (useAutoUpdate) {
            // This local drawable exists only inside the if block, so the setImageDrawable call
            // below still uses the constructor's tabIcon.
            val tabIcon = TPImageUtil.createDrawable(
                MyContext.context,
                TPIcons.autoUpdates.icon,
                TPIcons.autoUpdates.color,
                0.7f,
                false
            )
            sb.appendWith(" ").drawable(tabIcon, 0f)
            // A half-size space leaves a narrow gap between the auto-update icon and the tab name.
            sb.appendWith(" ").relativeSize(0.5f)
        }
        sb.append(tabName)
        viewBinding.textView.text = sb

        viewBinding.tabIcon.setImageDrawable(tabIcon)
        viewBinding.textView.setTextColor(color.value)
    }

    /**
     * Returns true only when the color value changes: enabling while already gray gives false, and
     * enabling while transparent gives true.
     */
    fun setLeftLabelColorIndicatorEnable(enable: Boolean): Boolean {
        val prevColor = leftLabelColor
        leftLabelColor = if (enable) {
            TPColor.COLOR_GRAY
        } else {
            TPColor.COLOR_TRANSPARENT
        }
        // 変化あり=true、変化なし=false
        return prevColor.value != leftLabelColor.value
    }

    override fun getLayout(): Int {
        return R.layout.navigation_drawer_item
    }

    override fun initializeViewBinding(view: View): NavigationDrawerItemBinding {
        return NavigationDrawerItemBinding.bind(view)
    }
}
