/*
 * Loads the users who liked a status in a coroutine on the fragment's lifecycle scope, with a
 * progress dialog shown during the load. It then lists them in a dialog where tapping a row opens
 * that user. showLikedUsers is the entry point. showDialog turns each User2 into a UserInfo for
 * the shared screen-name adapter and keeps that list, so a tapped position maps back to its user.
 * TwitterException and other failures are logged and passed to the common error message helper.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.content.Context
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.dialog.ScreenNameSelectDialogAdapter
import com.fennoria.db_api.model.UserInfo
import com.fennoria.domain.ScreenName
import com.fennoria.icon_api.toDrawable
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.usecase.GetLikedUsersUseCase
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import java.util.LinkedList
import jp.quasatro.ui.MyAlertDialog
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import twitter4j.Status
import twitter4j.TwitterException
import twitter4j.User2

class ShowLikedUsersPresenter(private val f: TimelineFragment) {
    private val logger = f.logger

    private fun showDialog(context: Context, users: List<User2>) {
        // The title text and the icon are chosen by FavLikeSelector, which picks between fav and
        // like wording.
        val title = FavLikeSelector.favOrLike(R.string.menu_show_favorite_users_favorite)
        val favIconRes = FavLikeSelector.viewLikeIcon
        val builder = MyAlertDialog.Builder(context).apply {
            setTitle(title)
            setIcon(favIconRes.toDrawable(context))
        }

        // アカウントリストビュー
        val screenNames = LinkedList<UserInfo>()
        run {
            // Taken once, so every entry gets the same createdAt and updatedAt.
            val now = System.currentTimeMillis()
            users.forEach { item ->
                val newItem = UserInfo()
                newItem.userId = item.id
                newItem.screenName = ScreenName(item.screenName)
                newItem.name = item.name
                newItem.profileUrl = item.profileImageUrl
                newItem.lastMentionedAt = 0 // 未リプライ
                newItem.createdAt = now
                newItem.updatedAt = now
                screenNames.add(newItem)
            }
        }
        val adapter = ScreenNameSelectDialogAdapter(context, android.R.layout.simple_list_item_1, screenNames)
        // No item listener is passed here; row taps are handled on the list view after create().
        builder.setAdapter(adapter, null)

        // OK ボタン
        builder.setPositiveButton(R.string.common_ok, null)

        val alertDialog = builder.create()

        // If the dialog has no list view, the rows get no click handler. The position indexes
        // screenNames, which is in the same order the adapter was built from.
        alertDialog.listView?.setOnItemClickListener { _, _, position, _ ->
            val userInfo = screenNames[position]

            // If the fragment has no FennoRia activity, the tap does nothing.
            f.fennoRiaActivity?.showUser(userInfo.screenName.withTwitterInstance, true)
        }

        alertDialog.show()
    }

    fun showLikedUsers(status: Status) {
        f.lifecycleScope.launch {
            // Without a context the coroutine ends before any loading.
            val context = f.safeGetContext() ?: return@launch
            try {
                // お気に入りユーザ取得中ダイアログ表示して、API Call して、ダイアログ消して、結果表示する
                val users = CoroutineUtil.progressDialog(context, "Loading users...") {
                    // The network call runs inside the progress dialog block, and its return value
                    // becomes users.
                    FragmentCoroutineUtil.networkLoading(f) {
                        GetLikedUsersUseCase().getLikedUsers(
                            f.tabAccountId,
                            status.id
                        )
                    }
                }
                logger.dd("done, start after logic")

                // Suspends and checks for cancellation before the result dialog is built.
                yield()

                showDialog(context, users)
            } catch (e: TwitterException) {
                logger.w(e)

                // This is the same cancellation check, done before the error message.
                yield()

                FragmentCoroutineUtil.showCommonTwitterErrorMessageIfFragmentAlive(f, e)
            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)
                FragmentCoroutineUtil.showCommonTwitterErrorMessageIfFragmentAlive(f, e)
            }
        }
    }

}
