/*
 * Callback that builds a new TwiccaTweetPluginUseCase for the presenter's fragment each time it
 * runs. It then passes the captured ResolveInfo, user and status to that use case's
 * showTwiccaPlugin.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.content.pm.ResolveInfo
import com.fennoria.timeline_fragment_impl.timeline.usecase.TwiccaTweetPluginUseCase
import twitter4j.User

private class TwiccaPluginAction(
    private val presenter: ShowTweetClickMenuPresenter,
    private val resolveInfo: ResolveInfo,
    private val user: User,
    private val status: twitter4j.Status,
) : () -> Unit {
    override fun invoke() {
        val ttpuc = TwiccaTweetPluginUseCase(presenter.fragment)
        ttpuc.showTwiccaPlugin(resolveInfo, user, status)
    }
}
