/*
 * Loads one page for a Mastodon tab and merges it into the list the page shows. fetchAsync copies
 * the view model's list, then on the IO dispatcher gets the tab account's client and, under a rate
 * limit keyed by pane, asks either the notifications endpoint or requestStatuses for the pager's
 * range. The matching merger merges the page into the copy, and its new rows go to
 * saveToPageStore. Only after all this succeeds is the last-loaded time set and the copy handed,
 * with the current scroll info, to MergedDataReflector.
 */
package com.fennoria.pf_mst_timeline_fragment_impl.fetcher

import com.fennoria.db_api.StatusDumpInfo
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.MstPager
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.mst_core.MstConstants
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.pf_mst_timeline_fragment_impl.MstTimelineFragment
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.timeline_fragment_impl.timeline.reflector.MergedDataReflector
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.timeline_repository.merger.MastodonPagerNotificationMerger
import com.fennoria.timeline_repository.merger.MastodonPagerTweetsMerger
import com.fennoria.timeline_repository.merger.MergeResult
import java.util.LinkedList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.MastodonClient
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Status
import mastodon4j.api.method.Bookmarks
import mastodon4j.api.method.Favourites
import mastodon4j.api.method.Notifications
import mastodon4j.api.method.Timelines

/**
 * One page of the tab's toots (or notifications) in the pager's range, merged into a copy of the
 * list that then replaces it. An error is shown and leaves the list as it was.
 */
class MstTimelineFetcher(private val f: MstTimelineFragment) {
    private val logger = f.logger

    suspend fun fetchAsync(pager: MstPager, fetch: ScrollPosAfterFetch) {
        // A LinkedList copy, so the mergers write into it on the IO dispatcher rather than into
        // the view model's list while the fetch is still running.
        val list = LinkedList(f.viewModel.mStatusList)
        // The application context goes to the tweets merger, not the fragment itself.
        val context = f.requireContext().applicationContext
        try {
            val result: MergeResult<*> = FragmentCoroutineUtil.networkLoading(f, ListData.Type.MST_PAGER) {
                withContext(Dispatchers.IO) {
                    val client = Mastodon4jUtil.getMastodonClient(f.tabAccountIdWIN, logger)
                    // The rate-limit key is "/m/" plus the pane type, so each pane type is limited
                    // on its own.
                    f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit("/m/${f.paneType}", f.paneType.rawValue) {
                        // The notifications pane uses the notification API and merger, and saves
                        // its rows as MST_NOTIFICATION keyed by notification id; every other pane
                        // goes through requestStatuses and saves MST_STATUS rows keyed by status
                        // id.
                        if (f.paneType == PaneType.MST_NOTIFICATIONS) {
                            val page = Notifications(client).getNotifications(pager.range).execute()
                            MastodonPagerNotificationMerger(logger).merge(list, pager, page)
                                .also { saveToPageStore(it.newTweets.map { n -> n.id to n }, RowType.MST_NOTIFICATION) }
                        } else {
                            MastodonPagerTweetsMerger(logger).merge(list, pager, requestStatuses(client, pager.range), f.paneInfo, context)
                                .also { saveToPageStore(it.newTweets.map { s -> s.id to s }, RowType.MST_STATUS) }
                        }
                    }
                }
            }
            // Reached only when the request and merge threw nothing, so a failed fetch leaves the
            // last-loaded time unchanged.
            f.pagerFragmentViewModel.setLastLoadedTime()
            MergedDataReflector(f, fetch).reflectMergedDataToList(result, list, f.mRecyclerViewPresenter.getScrollInfo())
        } catch (e: CancellationException) {
            // Caught before Throwable so a cancelled job stops instead of showing an error
            // message.
            throw e
        } catch (e: Throwable) {
            FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
        }
    }

    /**
     * Keeps the fetched rows of a page-store tab (their JSON and the tab's records), so the next
     * start shows them again and the renderer finds them.
     */
    private fun saveToPageStore(items: List<Pair<Long, Any>>, rowType: RowType) {
        // Returns when the pane is not a storable type or the merge added no new rows, so an empty
        // page writes nothing.
        if (!f.paneInfo.isDBStorableType() || items.isEmpty()) return
        // With no tab id available, neither the JSON nor the records are saved.
        val tabId = f.pagerFragmentViewModel.getTabIdOrCreate() ?: return
        // Each row is stored as its id plus its Gson JSON, under the same row type that the tab's
        // records use on the next line.
        f.rawDataRepository.saveStatuses(items.map { StatusDumpInfo(it.first, MstConstants.sGson.toJson(it.second)) }, rowType)
        f.tabDataStore.saveStatusRecords(tabId, items.map { it.first }, rowType)
    }

    private fun requestStatuses(client: MastodonClient, range: Range): Pageable<Status> {
        // The param is read only by the list, user and conversation panes.
        val param = f.paneInfo.param
        return when (f.paneType) {
            PaneType.MST_HOME_TIMELINE -> Timelines(client).getHome(range).execute()
            PaneType.MST_LOCAL_TIMELINE -> client.public.getLocalPublic(range).execute()
            PaneType.MST_LIST -> Timelines(client).getListTimeline(param.listId, range).execute()
            PaneType.MST_FAVORITE -> Favourites(client).getFavourites(range).execute()
            PaneType.MST_BOOKMARK -> Bookmarks(client).getBookmarks(range).execute()
            // userIdOf may make its own lookup request before the statuses are fetched.
            PaneType.MST_USER_TOOTS -> client.accounts.getStatuses(userIdOf(client), range = range).execute()
            PaneType.MST_USER_PINNED_TOOTS -> client.accounts.getStatuses(userIdOf(client), pinned = true, range = range).execute()
            // the toot with the thread around it, newest first as the other pages
            PaneType.MST_CONVERSATION -> {
                // Two requests, the context and the toot itself; the pager's range is not used for
                // this pane.
                val thread = client.statuses.getContext(param.statusId).execute()
                val toots = thread.ancestors + client.statuses.getStatus(param.statusId).execute() + thread.descendants
                // Sorted by descending id: ancestors 10 and 12, the toot 15 and a reply 20 give
                // 20, 15, 12, 10.
                Pageable(toots.sortedByDescending { it.id }, null)
            }
            else -> client.public.getFederatedPublic(range).execute()
        }
    }

    /**
     * The pane's user: its id, else its acct looked up on the instance, else the tab account.
     */
    private fun userIdOf(client: MastodonClient): Long {
        val param = f.paneInfo.param
        // -1 means the pane has no user id.
        if (param.userId != -1L) return param.userId
        // With no screen name either, the tab account's own id is used and no request is made.
        val acct = param.screenName?.rawValue ?: return f.tabAccountIdWIN.accountId.value
        // A failed lookup throws, which fetchAsync catches and shows as its common error.
        return client.accounts.lookup(acct).execute().id
    }
}
