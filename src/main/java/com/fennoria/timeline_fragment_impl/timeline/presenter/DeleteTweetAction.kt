/*
 * Callback that launches on the fragment's lifecycle scope. It records the tweet's id as blocked
 * for the tab account and saves it to the database, then removes the tweet from the list and tells
 * the list to refresh.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import com.fennoria.core.AppCache
import com.fennoria.db_api.listdata.ListData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.lifecycle.lifecycleScope

private class DeleteTweetAction(
    private val presenter: ShowTweetClickMenuPresenter,
    private val data: twitter4j.Status,
) : () -> Unit {
    override fun invoke() {
        presenter.logger.ii("ツイートのスパム通報が完了したので該当するツイートを削除する")
        presenter.fragment.lifecycleScope.launch {
            // The repository and database writes run on the Default dispatcher. deleteStatus and
            // the refresh below start only after this block finishes, back on the lifecycle
            // scope's dispatcher.
            withContext(Dispatchers.Default) {
                val repo = AppCache.getBlocksTweetIdsRepository(presenter.fragment.tabAccountId)
                repo.add(data.id)
                repo.save()
                presenter.fragment.viewModel.saveToDatabaseForDeleteAction(data)
            }
            presenter.fragment.viewModel.deleteStatus(data.id, ListData.Type.STATUS)
            presenter.fragment.viewModel.notifyListDataChanged()
        }
    }
}
