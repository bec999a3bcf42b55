package com.fennoria.timeline_repository.merger

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.PagingListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.shared_core.util.UsedPagerType
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import twitter4j.Paging
import twitter4j.Status
import twitter4j.TwitterObjectFactory

/** The page-merge rules of the classic (max_id) timelines: new rows on top, gap rows, older pages, duplicates. */
@RunWith(RobolectricTestRunner::class)
class TimelineMergeRulesTest {
    private val merger = ClassicPagingTweetsMerger(MyLogger("test"))
    private val list = LinkedList<ListData>()

    private fun statuses(vararg ids: Long): List<Status> = ids.map {
        TwitterObjectFactory.createStatus(
            """{"id":$it,"id_str":"$it","text":"t$it","created_at":"Wed Dec 16 10:00:00 +0000 2026","user":{"id":1002,"screen_name":"bob"}}"""
        )
    }

    /** The list as status ids, with "P<maxId>" for a pager row. */
    private fun rows(): List<String> = list.map {
        if (it is PagingListData) "P${it.paging.maxId}" else (it as StatusListData).id.toString()
    }

    private fun pagerAt(row: String): Paging = list.filterIsInstance<PagingListData>().first { "P${it.paging.maxId}" == row }.paging

    @Test
    fun newRowsGoOnTopOnceAndAPageWithoutOverlapLeavesAGapRow() {
        // the first page, with a pager row for older rows below it
        merger.merge(list, Paging(1, 30), statuses(50, 40, 30))
        assertEquals(listOf("50", "40", "30", "P30"), rows())

        // newer rows overlapping the shown ones: the new ones go on top, the known ones stay once
        val result = merger.merge(list, Paging(1, 30), statuses(70, 60, 50, 40))
        assertEquals(listOf("70", "60", "50", "40", "30", "P30"), rows())
        assertEquals(UsedPagerType.InitialOrFollowing, result.usedPagerType)
        assertEquals(0 to 1, result.insertStartIndex to result.lastInsertedItemIndex)

        // a page that does not reach the shown rows: a gap row keeps the hole between them
        merger.merge(list, Paging(1, 30), statuses(100, 90, 80))
        assertEquals(listOf("100", "90", "80", "P80", "70", "60", "50", "40", "30", "P30"), rows())
    }

    @Test
    fun theGapRowFillsTheHoleAndTheLastPagerRowAppendsOlderRowsUntilNoneAreNew() {
        merger.merge(list, Paging(1, 30), statuses(40, 30))
        merger.merge(list, Paging(1, 30), statuses(90, 80, 70))
        assertEquals(listOf("90", "80", "70", "P70", "40", "30", "P30"), rows())

        // the gap's page does not reach the rows below: the gap row moves down
        var result = merger.merge(list, pagerAt("P70"), statuses(70, 60, 55))
        assertEquals(UsedPagerType.Gap, result.usedPagerType)
        assertEquals(listOf("90", "80", "70", "60", "55", "P55", "40", "30", "P30"), rows())

        // the gap's page reaches them: the gap closes, the known rows are not repeated
        result = merger.merge(list, pagerAt("P55"), statuses(55, 50, 40, 30))
        assertEquals(UsedPagerType.Gap, result.usedPagerType)
        assertEquals(listOf("90", "80", "70", "60", "55", "50", "40", "30", "P30"), rows())

        // the last pager row: older rows are appended with a new pager row below them
        result = merger.merge(list, pagerAt("P30"), statuses(30, 20, 10))
        assertEquals(UsedPagerType.Previous, result.usedPagerType)
        assertEquals(listOf("90", "80", "70", "60", "55", "50", "40", "30", "20", "10", "P10"), rows())

        // a page of known rows only ends the paging
        merger.merge(list, pagerAt("P10"), statuses(10))
        assertEquals(listOf("90", "80", "70", "60", "55", "50", "40", "30", "20", "10"), rows())
    }
}
