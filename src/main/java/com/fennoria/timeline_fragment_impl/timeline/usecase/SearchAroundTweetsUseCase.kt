/*
 * Finds tweets posted around a chosen tweet, either inside the app or through the official app's
 * search. gatherAroundSearchTarget turns a status into user/status pairs, and searchAroundTweets
 * then either starts at once for one pair or shows a user picker for several. Both paths end in
 * startSearch(user, status), which checks the network and a remote-config permission before it
 * starts a SearchAroundTweetsCoroutine. If that permission is missing, it opens a time-bounded
 * search URL through OpenOfficialAppPresenter instead. startPager reruns the same coroutine for a
 * pager list item and reloads the fragment's list from the DB when it succeeds.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.annotation.SuppressLint
import android.widget.Toast
import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.db_api.listdata.SearchAroundTweetsPagerListData
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.shared_core.util.NetworkUtil
import com.fennoria.shared_core.util.RemoteConfigRestrictionUtil
import com.fennoria.shared_core.util.statusUrl
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.UserSelectDialog
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.loader.UserTweetsDBLoader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import twitter4j.Status
import twitter4j.User

/**
 * Holds no state of its own apart from the logger, and reads the pane, view models and activity
 * from the fragment on each call.
 */
class SearchAroundTweetsUseCase(private val f: TimelineFragment) {
    private val logger = f.logger

    /**
     * users and statuses are parallel lists: index i pairs users[i] with statuses[i], and the
     * require guards that pairing before any index is used.
     */
    private fun selectSearchAroundTweetsUser(users: ArrayList<User>, statuses: ArrayList<Status>) {
        // 対応するusersとstatusesは同数あるはず
        require(users.size == statuses.size) { "users.length!=statuses.length(${users.size},${statuses.size})" }

        // uniqueなユーザーリストを作って選択dialog（2つ以上ある場合のみ）
        val uniqueUsers = ArrayList<User>()
        // Deduplicates by user id and keeps first-seen order, so a user who appears twice (for
        // example [A, B, A]) yields a two-entry list [A, B] for the dialog.
        users.forEach { user ->
            var found = false
            uniqueUsers.forEach {
                if (user.id == it.id) {
                    found = true
                }
            }
            if (!found) {
                uniqueUsers.add(user)
            }
        }
        // When every pair has the same user, the picker is skipped and the first pair is searched.
        if (uniqueUsers.size == 1) {
            val user = users[0]
            val status = statuses[0]
            startSearch(user, status)
            return
        }

        // 複数なので選択dialog
        UserSelectDialog().show(f.activity, uniqueUsers) { selectedUser ->
            // 選択result
            for (i in users.indices) {
                // The first index whose user id matches the chosen user decides which status is
                // searched, so for a duplicated user the earlier pair wins.
                if (selectedUser.id == users[i].id) {
                    val user = users[i]
                    val status = statuses[i]
                    startSearch(user, status)
                    break
                }
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun showAroundTweetSearchByOfficialApp(status: Status) {
        // The id's upper bits plus officialBaseRealtime give the tweet time in epoch milliseconds,
        // which is how the Date and the log below use it.
        val timestamp = status.id shr 22
        val officialBaseRealtime = 1288834974657L
        var beginRealtime = timestamp + officialBaseRealtime
        // Three hours is 10,800,000 ms. For example, if id shr 22 is 5,000, then beginRealtime is
        // base + 5,000 + 10,800,000, so the search shows tweets up to three hours after the
        // target.
        val aroundRangeMilliSecond = 1000L * 60L * 60L * 3 // 3h
        beginRealtime += aroundRangeMilliSecond
        val endRealtime = beginRealtime
        // Twitterの内部maxIdを逆算
        val maxId = (beginRealtime - officialBaseRealtime) shl 22
        // A status with no user still yields a query, using the fixed placeholder name.
        val screenName = status.user?.screenName ?: "unknown_user"
        val date = Date(beginRealtime)
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")
        simpleDateFormat.timeZone = TimeZone.getTimeZone("GMT")
        // The GMT zone is forced so that the until: value matches its literal "_GMT" suffix, which
        // gives a form like yyyy-MM-dd_HH:mm:ss_GMT.
        val untilStr = simpleDateFormat.format(date) + "_" + "GMT"
        val query = "from:" + screenName + " until:" + untilStr
        val uriString = "https://twitter.com/search?q=${StringUtil.urlEncodeNN(query)}&f=live" // f=live で「最新」を選択
        MyLog.dd(
                "url[" +
                        status.statusUrl + "]" +
                        " => id[" + status.id + "]" +
                        ", ツイート時刻[" + (timestamp + officialBaseRealtime) + "]" +
                        ", 3時間後[" + endRealtime + "]" +
                        ", maxId[" + maxId + "]" +
                        ", url[" + uriString + "]"
        )

        // 確認してから 3h 後ツイートの取得
        OpenOfficialAppPresenter(
                f.requireActivity(),
                f.logger
        ).openTwitterAppWithConfirm(uriString)
    }

    /**
     * 周辺ツイート検索対象情報を作成
     *
     * 2ユーザに紐づくツイートを選択可能。
     *
     * - ツイート＋Rtツイートの場合は2つ
     * - 引用ツイートの場合は2つ
     *
     * @param data 対象ツイート
     * @param user RT元ツイートのユーザー（nullの場合は対象なし）
     * @return 検索対象（ユーザーとツイートの組）
     */
    fun gatherAroundSearchTarget(data: Status, user: User?): AroundSearchTarget {
        // Returns an empty target when the status has no user or when user is null. Both callers'
        // checks treat that as nothing to search.
        val target = AroundSearchTarget()

        // userがnullの場合はエラー
        val statusUser = data.user
        if (statusUser == null) {
            logger.ee("user is null")
            return target
        }

        if (user != null) {
            if (data.isRetweet) {
                // ツイート＋Rtツイートの表示

                // リツイートが引用の場合があるので分岐
                val retweetedStatus = data.retweetedStatus
                // A retweet is assumed to carry retweetedStatus, and the !! throws if it is
                // missing.
                val quotedStatus = retweetedStatus!!.quotedStatus
                if (quotedStatus == null) {

                    logger.dd("ツイート分類: リツイート")
                    logger.dd("[@" + statusUser.screenName + "]" +
                            " or [@" + user.screenName + "]")

                    // タイムラインのユーザー自身のRtなら、RTしたユーザーは検索対象としない
                    var ignoreAnotherUser = false
                    // On a user-tweet pane showing the retweeter's own timeline, only the original
                    // author's pair is kept and the method returns early.
                    if (f.paneInfo.type === PaneType.TW_USER_TWEET) {
                        if (statusUser.screenName == f.paneInfo.param.screenName?.screenName) {
                            ignoreAnotherUser = true
                            logger.dd("RTしたユーザーのタイムラインなので選択不要。")
                        }
                    }

                    // Outside that case the method falls through and also adds the retweeter's own
                    // pair, so a plain retweet gives two choices: the original author first, then
                    // the retweeter.
                    if (ignoreAnotherUser) {
                        target.add(user, retweetedStatus)
                        return target
                    } else {
                        logger.dd("ユーザー選択")
                        target.add(user, retweetedStatus)
                    }
                } else {

                    logger.dd("ツイート分類: 引用ツイートのリツイート")
                    val quotedUser = quotedStatus.user!!
                    logger.dd("[@" + statusUser.screenName + "]" +
                            " or [@" + user.screenName + "]" +
                            " or [" + quotedUser.screenName + "]")

                    // A retweet of a quote falls through to the final add as well, giving three
                    // pairs in this order: original author, quoted author, retweeter.
                    target.add(user, retweetedStatus)
                    target.add(quotedUser, quotedStatus)
                }
            } else {

                // 引用ツイートか比較
                val quotedStatus = data.quotedStatus
                if (quotedStatus != null) {
                    logger.dd("ツイート分類: ツイート、引用ツイート")
                    val quotedUser = quotedStatus.user!!
                    logger.dd("[@" + statusUser.screenName + "]" +
                            " or [@" + quotedUser.screenName + "]")

                    // A quote tweet returns here with two pairs, the quoting tweet and the quoted
                    // one. It still requires the user argument to be non-null even though that
                    // argument is not used here.
                    target.add(statusUser, data)
                    target.add(quotedUser, quotedStatus)
                    return target
                } else {
                    // A standalone tweet adds nothing here and leaves only the pair added after
                    // this block, so the target holds one entry.
                    logger.dd("ツイート分類: 単独ツイート")
                }
            }

            // data自体のユーザーとツイートも対象に加える
            target.add(statusUser, data)
        } else {

            // user がnullの場合はエラー
            logger.ee("retweetedUser is null")
        }

        return target
    }

    /**
     * 周辺ツイートの選択、未選択時の確認
     */
    fun searchAroundTweets(target: AroundSearchTarget?) {
        // A running pager job blocks a new search, and the user only gets a toast.
        if (target == null) return
        val activity = f.activity

        // Job Running Check
        if (f.pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        // Zero or one pair goes straight to startSearch, which logs and returns for the empty
        // case. Two or more pairs open the picker.
        if (target.users.size <= 1) {
            startSearch(target)
        } else {
            selectSearchAroundTweetsUser(target.users, target.statuses)
        }
    }

    /**
     * Runs when a pager item is tapped. It refuses while another job runs or when the network is
     * down, and in both cases leaves pagerLoading unchanged.
     */
    fun startPager(data: SearchAroundTweetsPagerListData, aroundTweetsPosition: Int) {
        logger.dd("")

        val activity = f.activity
        if (f.pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // ネットワークチェック
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            logger.ww("network unavailable")
            return
        }
        // On success the current list is cleared and redrawn, and then UserTweetsDBLoader refills
        // it from the DB on the fragment's coroutine scope.
        val searchAroundTweetsCoroutine = SearchAroundTweetsCoroutine(
                f, data.userId, data.screenName,
                data.targetStatusId, data.targetStatusCreatedAt,
                {
                    // onSuccess
                    f.viewModel.statusListOperator.clear()
                    f.setSwipeRefreshLayoutRefreshing(false)
                    f.viewModel.notifyListDataChanged()
                    f.coroutineTarget.launch {
                        val localCoroutine = UserTweetsDBLoader(f)
                        localCoroutine.loadDbAsync()
                    }
                },
                {
                    // onError
                    f.setSwipeRefreshLayoutRefreshing(false)
                })
        searchAroundTweetsCoroutine.start()
        // The flag is set after start() is called and before the item is redrawn, so the redraw at
        // that position shows the loading state.
        data.pagerLoading = true
        f.notifyPagerItemChanged(aroundTweetsPosition)
    }

    /**
     * 選択された周辺ツイート検索を実行
     */
    fun startSearch(target: AroundSearchTarget) {
        // Only the first pair is searched, so a multi-pair target that reaches this method skips
        // the picker.
        if (target.users.isEmpty() || target.statuses.isEmpty()) {
            logger.ee("empty[" + target.users + "][" + target.statuses + "]")
            return
        }

        val user = target.users[0]
        val searchTargetStatus = target.statuses[0]
        startSearch(user, searchTargetStatus)
    }

    fun startSearch(user: User, searchTargetStatus: Status) {
        // ネットワークチェック
        if (!NetworkUtil.isNetworkAvailable(f.activity)) {
            logger.ww("network unavailable")
            return
        }

        // The tab's account decides whether the in-app search is permitted or the official-app
        // fallback is used.
        val tabAccountId = f.tabAccountId

        // ユーザータイムラインが許可されていればアプリ内で検索、そうでなければ公式アプリで開く
        if (RemoteConfigRestrictionUtil.isUserTimelinePermittedOrSpecialAccountId(logger, tabAccountId)) {
            // The coroutine receives the user's id and screen name and the target status id and
            // created time. The error callback is left empty.
            SearchAroundTweetsCoroutine(f,
                    user.getId(),
                    ScreenName(user.screenName),
                    searchTargetStatus.id,
                    searchTargetStatus.createdAt,
                    {
                        // success
                        // twicca的な周辺ツイート = 選択ユーザーの時間軸を開く
                        val activityForStatus = f.activityProvider.createMainActivityIntent(
                                f.requireContext(),
                                DeckType.USERTIMELINE,
                                f.tabAccountId
                        )
                        // These extras open the selected user's timeline without a profile and
                        // point it at the target status id.
                        activityForStatus.putExtra("TARGET_DATA", user.screenName)
                        activityForStatus.putExtra("SHOW_PROFILE", false)
                        activityForStatus.putExtra(
                                "SEARCH_TARGET_STATUS_ID",
                                searchTargetStatus.id
                        )
                        // If fennoRiaActivity or its timelineLauncher is null, nothing is
                        // launched.
                        f.fennoRiaActivity?.timelineLauncher?.launch(activityForStatus)
                    },
                    {
                        // NG
                    }).start()
        } else {
            // 公式アプリで起動
            showAroundTweetSearchByOfficialApp(searchTargetStatus)
        }
    }
}
