package com.fennoria.timeline_fragment_api

import androidx.lifecycle.MutableLiveData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.TranslatedText
import com.fennoria.pf_timeline_fragment_api.PagerFragmentViewModel

/**
 * The list state of a timeline page that the main screen scrolls and the row renderer reads its
 * translations from. Setting a doScroll* event scrolls the page.
 */
interface TimelineFragmentViewModel {
    val pagerFragmentViewModel: PagerFragmentViewModel
    var mMediaOnlyMode: Boolean
    val mShowFirstRTOnlyMode: Boolean

    val translatedTextByMLKitMap: Map<Long, TranslatedText>
    val translatedTextByGoogleCloudMap: Map<Long, TranslatedText>
    val translatedTextByDeepLMap: Map<Long, TranslatedText>

    val doScrollUp: MutableLiveData<Unit>
    val doScrollDown: MutableLiveData<Unit>
    val doScrollToTopOrReload: MutableLiveData<Unit>

    fun getDebugInfo(): String
    fun toggleFirstRTOnlyMode()
    fun toggleMediaOnlyMode()
    fun notifyListDataChanged()
    fun notifyListDataChanged(reqPos: Int)
    fun notifyListDataChangedWithComplementaryRendering(range: ArrayList<Int>)
    fun getStatusList(position: Int): ListData?
    fun getStatusListSize(): Int
}
