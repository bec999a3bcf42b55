package com.fennoria.shared_core

import android.util.LongSparseArray
import com.fennoria.domain.ScreenName
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import twitter4j.TweetComplementaryData

/**
 * App-wide events from background jobs to screens. One instance (a Koin single) serves the app;
 * an event sent while nobody collects is dropped, except the reply state, which keeps its last
 * value.
 */
class EventBus {
    private val _userMuteStatusChanged = MutableSharedFlow<ScreenName>()
    val userMuteStatusChanged: Flow<ScreenName> = _userMuteStatusChanged

    private val _newReplyState = MutableStateFlow(false)
    val newReplyState: StateFlow<Boolean> = _newReplyState

    private val _adSourceNameUpdated = MutableSharedFlow<String>()
    val adSourceNameUpdated: Flow<String> = _adSourceNameUpdated

    private val _tweetComplementaryDataLoaded =
        MutableSharedFlow<Pair<LongSparseArray<TweetComplementaryData>, LongSparseArray<TweetComplementaryData>>>()

    /**
     * A batch of complementary data just cached: (what the cache held before for those ids, the
     * new data), both by tweet id.
     */
    val tweetComplementaryDataLoaded: Flow<Pair<LongSparseArray<TweetComplementaryData>, LongSparseArray<TweetComplementaryData>>> =
        _tweetComplementaryDataLoaded

    private val _tabsUpdated = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * Tabs got new rows in the background (the interval notification job).
     */
    val tabsUpdated: Flow<Unit> = _tabsUpdated

    fun sendTabsUpdated() {
        _tabsUpdated.tryEmit(Unit)
    }

    suspend fun sendUserMuteStatusChanged(screenName: ScreenName) {
        _userMuteStatusChanged.emit(screenName)
    }

    suspend fun emitNewReplyState(hasNewReply: Boolean) {
        _newReplyState.emit(hasNewReply)
    }

    suspend fun sendAdSourceNameUpdated(adSourceName: String) {
        _adSourceNameUpdated.emit(adSourceName)
    }

    suspend fun sendTweetComplementaryDataLoaded(
        before: LongSparseArray<TweetComplementaryData>,
        loaded: LongSparseArray<TweetComplementaryData>
    ) {
        _tweetComplementaryDataLoaded.emit(before to loaded)
    }
}
