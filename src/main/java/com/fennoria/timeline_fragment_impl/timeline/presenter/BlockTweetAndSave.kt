/*
 * Adds the tweet's id to the blocked-tweet id repository for the fragment's tab account and saves
 * the repository, then asks the view model to save the tweet to the database.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import com.fennoria.core.AppCache

private fun blockTweetAndSave(presenter: ShowTweetClickMenuPresenter, blockTargetTweet: twitter4j.Status) {
    val repo = AppCache.getBlocksTweetIdsRepository(presenter.fragment.tabAccountId)
    repo.add(blockTargetTweet.id)
    repo.save()
    presenter.fragment.viewModel.saveToDatabaseForDeleteAction(blockTargetTweet)
}
