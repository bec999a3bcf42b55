/*
 * Callback with no arguments that passes both captured statuses to the presenter's blockTweet.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

private class BlockTweetAction(
    private val presenter: ShowTweetClickMenuPresenter,
    private val status: twitter4j.Status,
    private val data: twitter4j.Status,
) : () -> Unit {
    override fun invoke() {
        presenter.blockTweet(status, data)
    }
}
