/*
 * Callback that takes a User and passes it to the fragment's onAfterDestroyBlockUser.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import twitter4j.User

private class OnBlockUserAction(
    private val presenter: ShowTweetClickMenuPresenter,
) : (User) -> Unit {
    override fun invoke(user: User) {
        presenter.fragment.onAfterDestroyBlockUser(user)
    }
}
