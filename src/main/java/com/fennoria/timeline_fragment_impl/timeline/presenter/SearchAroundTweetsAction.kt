/*
 * Menu callback that asks the use case to search around its captured target, then closes the
 * fragment's current dialog.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import com.fennoria.timeline_fragment_impl.timeline.usecase.AroundSearchTarget
import com.fennoria.timeline_fragment_impl.timeline.usecase.SearchAroundTweetsUseCase

internal class SearchAroundTweetsAction(
    private val useCase: SearchAroundTweetsUseCase,
    private val aroundSearchTarget: AroundSearchTarget,
    private val presenter: ShowTweetClickMenuPresenter,
) : () -> Unit {
    override fun invoke() {
        useCase.searchAroundTweets(aroundSearchTarget)
        // The dialog closes only after searchAroundTweets returns.
        presenter.fragment.safeCloseCurrentDialog()
    }
}
