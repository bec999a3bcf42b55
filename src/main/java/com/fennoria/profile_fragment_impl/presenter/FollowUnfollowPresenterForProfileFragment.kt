/*
 * Opens the follow or unfollow confirmation for the profile shown in the fragment. After a
 * successful change for this tab's account, it stores the returned user and a freshly loaded
 * relationship in the fragment's view model.
 */
package com.fennoria.profile_fragment_impl.presenter

import com.fennoria.domain.ScreenName
import com.fennoria.profile_fragment_impl.ProfileFragment
import com.fennoria.profile_fragment_impl.usecase.RelationshipLoader
import com.fennoria.timeline_fragment_impl.timeline.presenter.FollowUnfollowPresenter

class FollowUnfollowPresenterForProfileFragment(private val f: ProfileFragment) {
    fun showFollowOrUnfollowConfirmDialog() {
        val viewModel = f.viewModel
        // Without a loaded relationship the direction is unknown, so no dialog is shown.
        val relationship = viewModel.relationship.value ?: return

        // Follows when not yet following, otherwise unfollows.
        val doFollow = !relationship.isSourceFollowingTarget
        FollowUnfollowPresenter(f)
            .apply {
                onSuccessLogic = logic@{ accountId, user ->
                    if (accountId != f.tabAccountId) {
                        // ProfileFragment に対する操作ではなかった場合は無視
                        return@logic
                    }

                    // UI反映用にユーザー変数も更新しておく
                    viewModel.user.value = user

                    // 変更後の relationship を取得する
                    val loader = RelationshipLoader(f, user.id)
                    // When the reload yields null, the previous relationship stays in place.
                    loader.loadRelationshipViaAPI()?.let {
                        viewModel.relationship.postValue(it)
                    }
                }
            }
            .showFollowOrUnfollowConfirmDialog(doFollow, ScreenName(f.user!!.screenName))
    }
}
