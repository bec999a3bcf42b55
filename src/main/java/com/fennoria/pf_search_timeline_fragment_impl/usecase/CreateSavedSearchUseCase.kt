/*
 * Creates a saved search for the given text and updates the search fragment from the outcome.
 * createAsync runs createSavedSearch on a Twitter instance supplied by FragmentCoroutineUtil, then
 * acts on the returned pair of search and result type. When the request throws, createSavedSearch
 * records the exception in mTwitterException for the later message. It also sorts the failure into
 * a result type, loading the fragment's saved-search list on demand through
 * fetchSavedSearchesIfNotLoaded. The state it shares with the fragment is
 * mLastLoadedSavedSearchList and mLastSelectedSavedSearch, which both the error path and the
 * success path read or write.
 */
package com.fennoria.pf_search_timeline_fragment_impl.usecase

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.search_timeline_fragment_impl.SearchTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.presenter.ShowTwitterExceptionMessagePresenter
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.exception.TwitterExceptionToMessageConverter
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.util.MyLogger
import twitter4j.SavedSearch
import twitter4j.Twitter
import twitter4j.TwitterException

class CreateSavedSearchUseCase(private val f: SearchTimelineFragment, val text: String) {

    /**
     * Assigned only in the catch block of createSavedSearch and read afterwards by createAsync to
     * build the error message; it stays null after a successful request.
     */
    private var mTwitterException: TwitterException? = null
    private val logger: MyLogger = f.logger

    /**
     * Only Success is paired with a non-null SavedSearch; every other value comes with null and
     * selects one of the error branches in createAsync.
     */
    enum class ResultType {
        UnknownError,
        Success,
        AlreadySaved,
        MaybeSavedSearchCapacityOver,
        OverSavedSearchCapacity,
    }

    // 非同期処理
    private fun createSavedSearch(twitter: Twitter): Pair<SavedSearch?, ResultType> {
        // A successful request returns (search, Success). A TwitterException with status 403 is
        // judged by the stored search count. Error code 172 is judged by looking for an existing
        // search with the same name. Any other error gives UnknownError.
        try {
            // make new
            val newSavedSearch = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                "/twitter/CreateSavedSearch",
                "createSavedSearch"
            ) {
                twitter.createSavedSearch(text)
            }
            return Pair(newSavedSearch, ResultType.Success)

        } catch (e: TwitterException) {
            logger.e(e)
            mTwitterException = e

            // 保存上限のエラー判定
            //
            // ・CapacityOver     保存上限に到達したと推測されるケース
            // ・AlreadySaved     同じ検索キーワードで既に保存済みのケース
            // ・それ以外           何らかのエラーが発生したケース
            if (e.statusCode == 403) {
                // 保存数が上限を超えた つもり
                if (fetchSavedSearchesIfNotLoaded(f, twitter)) {
                    // The list is non-null here because fetchSavedSearchesIfNotLoaded returns true
                    // only after the list was already set or has just been assigned.
                    val savedSearchCount = f.mLastLoadedSavedSearchList!!.size
                    logger.dd("保存した検索の件数: $savedSearchCount")
                    // A count of 25 or more, e.g. 25 entries, is read as the capacity limit. A
                    // count of 24, or a list that could not be loaded, falls through to
                    // UnknownError.
                    if (savedSearchCount >= 25) {
                        return Pair(null, ResultType.OverSavedSearchCapacity)
                    }
                }
                return Pair(null, ResultType.UnknownError)
            }
            // For code 172, a stored search whose name matches the text ignoring case (e.g.
            // "Kotlin" and "kotlin") becomes the selected search and AlreadySaved is returned. If
            // nothing matches or the list cannot be loaded, the result is
            // MaybeSavedSearchCapacityOver.
            return if (e.errorCode == 172) {
                // 既にこのキーワードを保存済みだった
                if (fetchSavedSearchesIfNotLoaded(f, twitter)) {
                    f.mLastLoadedSavedSearchList!!.forEach { search ->
                        // 大文字小文字を区別せずに名前を比較する
                        if (search.name.equals(text, ignoreCase = true)) {
                            f.mLastSelectedSavedSearch = search
                            return Pair(null, ResultType.AlreadySaved)
                        }
                    }
                }
                Pair(null, ResultType.MaybeSavedSearchCapacityOver)
            } else {
                // それ以外のエラー
                Pair(null, ResultType.UnknownError)
            }
        }
    }

    /**
     * Returns true when the fragment already holds a list or one was just fetched. Any exception
     * is logged and gives false, leaving the list unchanged. A list that is already held is reused
     * without a refetch, so it may not include searches added since.
     */
    private fun fetchSavedSearchesIfNotLoaded(
        fragment: SearchTimelineFragment,
        twitter: Twitter
    ): Boolean {
        try {
            if (fragment.mLastLoadedSavedSearchList == null) {
                // 未取得ならロードする
                logger.dd("start getSavedSearches")
                fragment.mLastLoadedSavedSearchList = twitter.savedSearches
            }
            return true
        } catch (e: Exception) {
            logger.e(e)
        }
        return false
    }

    /**
     * Returns the created search, or null on failure, when the coroutine helper yields null, or
     * when the fragment has no context. The unread-count signal fires after either branch but not
     * on the early returns.
     */
    suspend fun createAsync(): SavedSearch? {
        val (savedSearch, result) = FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, null) {
            createSavedSearch(it)
        } ?: return null

        // Without a context every UI update below is skipped, even when the search was created on
        // the server.
        val context = f.safeGetContext() ?: return null

        if (savedSearch == null) {
            when (result) {
                ResultType.AlreadySaved -> {
                    // 「保存」ボタンの表示を「削除」に変更する（検索条件はそのまま）
                    f.binding.searchSaveDeleteButton.setText(R.string.search_delete_button)
                }

                ResultType.OverSavedSearchCapacity -> {
                    val message = context.getString(R.string.over_saved_search_capacity_message)
                    ShowTwitterExceptionMessagePresenter.showErrorMessageDialog(
                        context, message, f.tabAccountId, f.lifecycleScope
                    )
                }

                // mTwitterException is non-null here, since this result is produced only inside
                // the catch block that assigns it.
                ResultType.MaybeSavedSearchCapacityOver -> {
                    // mTwitterException はnullではない
                    val message = context.getString(R.string.saved_search_capacity_over_message)
                    val readableMessage = TwitterExceptionToMessageConverter.makeTwitterExceptionReadableText(
                        message, mTwitterException!!
                    )
                    ShowTwitterExceptionMessagePresenter.showErrorMessage(context, readableMessage, true)
                }

                else -> {
                    // 未知のエラー mTwitterException は存在する可能性がある
                    CoroutineUtil.showCommonErrorMessageToastOrDialog(context, mTwitterException)
                }
            }
        } else {
            // Clearing the cached list makes the next fetch reload it, so the new entry appears
            // and later duplicate checks see it.
            Toast.makeText(f.activity, R.string.created_saved_search_message, Toast.LENGTH_LONG).show()

            // 検索メニューの選択肢は再取得する
            f.mLastLoadedSavedSearchList = null

            // 検索条件をタブに保存する
            f.mLastSelectedSavedSearch = savedSearch

            // 「保存」ボタンの表示を「削除」に変更する（検索条件はそのまま）
            f.binding.searchSaveDeleteButton.setText(R.string.search_delete_button)
        }

        f.mainActivityViewModel.unreadCountUpdated.call()
        return savedSearch
    }
}
