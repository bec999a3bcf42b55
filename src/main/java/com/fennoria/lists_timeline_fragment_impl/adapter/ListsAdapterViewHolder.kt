/*
 * Row holder for the lists adapter that keeps the view binding, a BackgroundHolder and the
 * selectable background resource id resolved from the row's context. It switches the row between
 * showing its status views and showing only a dummy spacer, with the two modes setting the same
 * views to opposite visibilities.
 */
package com.fennoria.lists_timeline_fragment_impl.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.fennoria.lists_timeline_fragment_impl.databinding.ListRowListsBinding
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.timeline_renderer_api.BackgroundHolder

class ListsAdapterViewHolder(
    val binding: ListRowListsBinding
) : RecyclerView.ViewHolder(binding.root) {

    val backgroundHolder = BackgroundHolder()
    /**
     * Resolved once at construction and applied to the virtual row in onCreateViewHolder.
     */
    val selectableItemBackgroundId = SharedUtil.getSelectableItemBackgroundResourceId(binding.root.context!!)

    private fun showStatusArea(show: Boolean) {
        listOf(
            binding.leftLabelColorIndicator,
            binding.thumbImage,
            binding.nameLineText,
            binding.bodyText,
            binding.memberCountLineText,
            binding.addToTabImageView,
            binding.statusAreaLeftTopSpace,
            binding.statusAreaLeftBottomSpace,
        ).forEach {
            // GONE rather than INVISIBLE, so hidden views also take up no space.
            it.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * Hides every status view and shows only the spacer; showAsStatusMode reverses both steps.
     */
    fun showAsDummySpacerMode() {
        showStatusArea(false)

        binding.dummySpacer.visibility = View.VISIBLE
    }

    fun showAsStatusMode() {
        showStatusArea(true)

        binding.dummySpacer.visibility = View.GONE
    }
}
