package com.fennoria.timeline_fragment_api

import android.view.KeyEvent
import androidx.fragment.app.Fragment
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.pf_timeline_fragment_api.PagerFragmentViewModel

/**
 * Base of every page of the deck's pager. The pane and the tab account come from
 * pagerFragmentViewModel, which the page fills from its arguments in onCreate. Callers use both the
 * property and the getX() form, so both are given.
 */
abstract class PagerFragment : Fragment() {
    abstract val pagerFragmentViewModel: PagerFragmentViewModel

    val paneInfo: PaneInfo
        get() = pagerFragmentViewModel.paneInfo

    @JvmName("getPaneInfoFun")
    fun getPaneInfo(): PaneInfo = paneInfo

    val paneType: PaneType
        get() = paneInfo.type

    val tabAccountIdWIN: AccountIdWIN
        get() = pagerFragmentViewModel.tabAccountIdWIN

    @JvmName("getTabAccountIdWINFun")
    fun getTabAccountIdWIN(): AccountIdWIN = tabAccountIdWIN

    val tabAccountId: AccountId
        get() = tabAccountIdWIN.accountId

    @JvmName("getTabAccountIdFun")
    fun getTabAccountId(): AccountId = tabAccountId

    /**
     * A key released while this page is shown; true when the page used it.
     */
    open fun onKeyUpCompat(keyCode: Int, event: KeyEvent): Boolean = false

    open fun onActivatedOnViewPagerCompat() {}

    open fun onActivatedOnViewPager() {}

    open fun onDeactivatedOnViewPager() {}

    abstract fun doCancelTask()

    open fun notifyListDataChanged() {}

    abstract fun safeCloseCurrentDialog()
}
