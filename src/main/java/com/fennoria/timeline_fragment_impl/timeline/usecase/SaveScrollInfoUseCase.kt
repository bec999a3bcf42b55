package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment

class SaveScrollInfoUseCase(private val fragment: TimelineFragment) {
    /**
     * Keeps the row at the top of the list (by its data id) and its offset in the view model, so
     * the page comes back at the same row. Nothing is kept while the list is empty.
     */
    fun saveScrollInfo(withLog: Boolean) {
        val si = fragment.mRecyclerViewPresenter.getScrollInfo()
        val list = fragment.viewModel.mStatusList
        if (si.pos < 0 || si.pos >= list.size) {
            return
        }
        val id = list[si.pos].id
        fragment.viewModel.setLastRecyclerViewPos(id, si.y)
        if (withLog) {
            fragment.logger.dd("saved: pos[${si.pos}], id[$id], y[${si.y}]")
        }
    }
}
