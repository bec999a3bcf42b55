/*
 * Base for the pager's timeline fragments: it ties the fragment lifecycle to a per-fragment view
 * model, an activity-wide view model and its own coroutine Job, and it handles pinch zoom on the
 * RecyclerView. setPaneInfo must store the arguments before onCreate, which reads them and passes
 * them to the view model. onStart and onStop flip mStopped and the view model's alive flag, while
 * onViewCreated replaces a cancelled Job and observes toolbar loading. The inner touch listener
 * picks a zoom target when a gesture starts, changes TPConfig live while fingers move, and saves
 * the value when the gesture ends. Two result launchers add a stored user to a newly made list and
 * then reset that stored id to -1.
 */
package com.fennoria.timeline_fragment_impl

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.C
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.FennoRiaInterface
import com.fennoria.db_api.RawDataRepository
import com.fennoria.domain.FontSize
import com.fennoria.domain.PaneInfo
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.pf_timeline_fragment_impl.presenter.MstListMemberPresenter
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.timeline_fragment_api.PagerFragment
import com.fennoria.timeline_fragment_impl.presenter.RecyclerViewPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.ListMemberPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.MediaUrlPresenterImpl

import jp.quasatro.ui.MyResizableTouchListener
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.saveIntValueAsString

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

/**
 * Subclasses supply onRefresh, setSwipeRefreshLayoutRefreshing and mRecyclerViewPresenter. The
 * fragment is itself the CoroutineScope, so launches through coroutineTarget run on the main
 * thread as children of job.
 */
abstract class PagerFragmentImpl : PagerFragment(), SwipeRefreshLayout.OnRefreshListener, CoroutineScope {
    /**
     * Scoped to this fragment; the factory gets this fragment as saved-state owner, so the view
     * model's saved state comes back after the process is recreated.
     */
    override val pagerFragmentViewModel: PagerFragmentViewModelImpl by viewModels { SavedStateViewModelFactory(requireActivity().application, this) }

    var mSwipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Resolving this dispatcher first resolves logger, which reads the fragment view model, so it
     * must not be touched before the fragment is attached.
     */
    val mediaUrlDispatcher: MediaUrlDispatcher by inject { parametersOf(logger) }
    val mediaUrlPresenter: MediaUrlPresenterImpl by lazy { MediaUrlPresenterImpl(mediaUrlDispatcher) }

    val eventBus: EventBus by inject()
    val sharedUtilProvider: SharedUtilProvider by inject()
    val activityProvider: ActivityProvider by inject()
    val accountRepository: AccountRepository by inject()
    val accountProvider: AccountProvider by inject()
    val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    /**
     * A getter, not a stored value: each access builds a new store for whatever tabAccountId holds
     * at that moment.
     */
    val accountCacheFileDataStore get() = AccountCacheFileDataStore(tabAccountId)
    /**
     * Shared with the host activity and its other fragments, so values set here (currentPage, list
     * info) are seen across tabs.
     */
    val mainActivityViewModel: MainActivityViewModelImpl by activityViewModels { SavedStateViewModelFactory(requireActivity().application, requireActivity()) }
    val logger: MyLogger by lazy {
        pagerFragmentViewModel.logger
    }

    var mStopped = false // onStopでtrue、onStartでfalseとする

    /**
     * A new target on each access holds the coroutineContext of that moment, so launches made
     * after onViewCreated swaps job use the new Job.
     */
    val coroutineTarget get() = CoroutineTarget(this, coroutineContext)
    /**
     * Re-reads job on every access instead of caching it, because job is replaced once it has been
     * cancelled.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main


    /**
     * A var because onDestroyView may cancel it and onViewCreated then swaps in a fresh one; a
     * cancelled Job would cancel any new child at once.
     */
    private var job = Job()
    val jobStatus: String
        get() = "active[${job.isActive}], completed[${job.isCompleted}], cancelled[${job.isCancelled}]"

    /**
     * The view model is marked alive before super.onCreate. requireArguments throws if setPaneInfo
     * or other code has not set arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        MyLog.dd("■", "start")
        pagerFragmentViewModel.setMFragmentAlive(true)
        super.onCreate(savedInstanceState)

        val args = requireArguments()
        pagerFragmentViewModel.onCreate(args)
        logger.dd("■", "done")
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancelling here stops every remaining child for good, since no view is created after
        // onDestroy.
        job.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        logger.ddWithElapsedTime("■", "[{elapsed}ms]", C.sStartedAt)
        // Cancels only when children exist: with 0 the Job stays active and onViewCreated reuses
        // it, with 2 it is cancelled and replaced on the next view.
        val childrenCount = job.children.count()
        logger.dd("job: children[$childrenCount]")
        if (childrenCount >= 1) {
            job.cancel()
        }
    }

    override fun onStart() {
        super.onStart()
        logger.ddWithElapsedTime("■", "[{elapsed}ms]", C.sStartedAt)
        mStopped = false
        pagerFragmentViewModel.setMFragmentAlive(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logger.ddWithElapsedTime("■", "[{elapsed}ms]", C.sStartedAt)
        logger.dd("job: $jobStatus")
        // Only an inactive Job is replaced, so a Job left active by onDestroyView keeps its
        // identity.
        if (!job.isActive) {
            job = Job()
            logger.dd("job re-created: $jobStatus")
        }
        setViewModelEvents()
    }

    /**
     * The observer is tied to viewLifecycleOwner, so each new view registers one observer and it
     * goes away with the view, without stacking duplicates.
     */
    private fun setViewModelEvents() {
        pagerFragmentViewModel.toolbarLoading.observe(viewLifecycleOwner, { loading ->
            if (loading) {
                pagerFragmentViewModel.setCurrentJobRunning()
                logger.dd("updateMainToolbar(running)")
            } else {
                pagerFragmentViewModel.clearCurrentJobInfo()
                logger.dd("updateMainToolbar(clear)")
            }

            // The activity is told on both true and false, so the bottom toolbar redraws from the
            // job info just set or cleared.
            mainActivityViewModel.bottomToolbarLoadingStateUpdated.call()
        })
    }

    override fun onStop() {
        super.onStop()
        logger.ddWithElapsedTime("■", "[{elapsed}ms]", C.sStartedAt)
        mStopped = true
        pagerFragmentViewModel.setMFragmentAlive(false)
        // Clears the job info on stop, the same step a false toolbarLoading event takes.
        pagerFragmentViewModel.clearCurrentJobInfo()
    }

    val isCurrentFragment: Boolean
        get() {
            // The !! throws if the activity view model has no current page yet.
            val index: Int = mainActivityViewModel.currentPage.value!!
            return pagerFragmentViewModel.isCurrentFragment(index)
        }

    abstract override fun onRefresh()

    /**
     * Replaces any earlier arguments with the pane info as JSON plus the position, and returns
     * this so it can be chained where the fragment is built; onCreate reads these arguments.
     */
    fun setPaneInfo(paneInfo: PaneInfo, position: Int): Fragment {
        this.arguments = bundleOf(
            "paneInfoJson" to paneInfo.toJsonText(),
            "position" to position
        )
        return this
    }

    abstract fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean)

    override fun onKeyUpCompat(keyCode: Int, event: KeyEvent): Boolean {
        // 基底は何もしない
        return false
    }

    override fun onActivatedOnViewPagerCompat() {}

    override fun onActivatedOnViewPager() {
        logger.dd("activated")
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd("deactivated")
    }

    open fun doResetAdapter() {}

    inner class MyResizableTouchListenerWithSaveTouchPos : MyResizableTouchListener() {
        /**
         * Starts as Font and is reset at each multi-touch start. It then steers calcFontSize,
         * getCurrentFontSize, onFontSizeUpdated and onFinishMultiTouch until the gesture ends.
         */
        private var mMultiTouchZoomingTarget = MultiTouchZoomingTarget.Font
        override fun onStartMultiTouch(event: MotionEvent) {
            logger.dd("start")
            mMultiTouchZoomingFlag = true
            mMultiTouchZoomingTarget = MultiTouchZoomingTargetDetector(this@PagerFragmentImpl).detectMultiTouchTarget(event)
            logger.dd("target[$mMultiTouchZoomingTarget]")
            fennoRiaActivity?.showAppBarLayoutToolbar(true)
        }

        override fun onTouchEvent(rv: RecyclerView, event: MotionEvent) {
            // With pinch zoom turned off, the base listener never sees these events.
            if (TPConfig.enablePinchZoom.value) {
                super.onTouchEvent(rv, event)
            }
        }

        override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
            // 最後のタッチを記録
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Only ACTION_DOWN updates the fragment-level X, so it keeps the X where the last
                // gesture began.
                mLastRecyclerViewTouchX = event.x
            }

            return super.onInterceptTouchEvent(rv, event)
        }

        /**
         * An empty override, so requests from children to stop interception are ignored and the
         * listener keeps getting events.
         */
        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            // 何もしない
        }

        override fun onFinishMultiTouch() {
            logger.dd("finish")
            // Holds the same lock as onFontSizeUpdated, so saving and live updating never
            // interleave.
            synchronized(mMultiTouchZoomingLock) {
                mMultiTouchZoomingFlag = false
                // When the activity is gone, the flag is still cleared but nothing is refreshed or
                // saved.
                fennoRiaActivity?.let {
                    it.updateAllTabs()
                    doResetAdapter()

                    // Only the value of the current target is saved. Font uses its own save; each
                    // thumbnail percent is written as a string inside an edit block, which commits
                    // the change when the block ends.
                    when (mMultiTouchZoomingTarget) {
                        MultiTouchZoomingTarget.Font -> {
                            // フォントサイズ変更
                            TPConfig.saveFontSize()
                        }
                        MultiTouchZoomingTarget.SingleThumbnailImage -> {
                            // 単写真サイズ変更
                            PrefUtil.sharedPreferences.edit {
                                TPConfig.singlePhotoSizePercent.saveIntValueAsString(this)
                            }
                        }
                        MultiTouchZoomingTarget.MultiThumbnailImage -> {
                            // 複数写真サイズ変更
                            PrefUtil.sharedPreferences.edit {
                                TPConfig.multiPhotoSizePercent.saveIntValueAsString(this)
                            }
                        }
                        MultiTouchZoomingTarget.LinkThumbnailImage -> {
                            // リンク画像サイズ変更
                            PrefUtil.sharedPreferences.edit {
                                TPConfig.linkThumbnailSizePercent.saveIntValueAsString(this)
                            }
                        }
                    }
                    // 現在の表示件数を更新
                    mainActivityViewModel.unreadCountUpdated.call()
                }
            }
        }

        override fun onFontSizeUpdated(fontSize: Int) {
            logger.dd("updated")
            synchronized(mMultiTouchZoomingLock) {
                // Start time for the three elapsed-time log lines below.
                val startAt = System.currentTimeMillis()
                val activity = fennoRiaActivity

                // Despite its name, fontSize holds the value for whichever target is active, a
                // percent for the thumbnail targets.
                when (mMultiTouchZoomingTarget) {
                    MultiTouchZoomingTarget.Font -> {
                        // フォントサイズ変更
                        TPConfig.fontSizeList.value = fontSize

                        // Reloads FontSize from the new value before the tab is redrawn, so the
                        // redraw uses the new size.
                        FontSize.load(TPConfig.fontSizeList.value)
                        logger.dWithElapsedTime("FontSizeUpdateLogic: [{elapsed}ms] 文字サイズ反映", startAt)
                    }
                    MultiTouchZoomingTarget.SingleThumbnailImage -> {
                        // 単写真サイズ変更
                        TPConfig.singlePhotoSizePercent.value = fontSize
                    }
                    MultiTouchZoomingTarget.MultiThumbnailImage -> {
                        // 複数写真サイズ変更
                        TPConfig.multiPhotoSizePercent.value = fontSize
                    }
                    MultiTouchZoomingTarget.LinkThumbnailImage -> {
                        // リンク画像サイズ変更
                        TPConfig.linkThumbnailSizePercent.value = fontSize
                    }
                }

                // 再描画
                activity?.updateCurrentTabOnly()
                logger.dWithElapsedTime("FontSizeUpdateLogic: [{elapsed}ms] 再描画通知", startAt)

                // FontSizeタイトル表示
                activity?.mySetTitleRaw("FennoRia: $fontSize%", null)
                logger.dWithElapsedTime("FontSizeUpdateLogic: [{elapsed}ms] タイトル更新", startAt)
            }
        }

        override fun calcFontSize(fontSize: Int, d: Int): Int {
            // A zero step returns the current value unchanged for every target.
            if (d == 0) return fontSize
            if (mMultiTouchZoomingTarget == MultiTouchZoomingTarget.Font) {
                // フォントサイズ変更
                // 現在のインデックスを取得して、増減させた新しいサイズを通知する
                var mLastNearIndex = 10
                for (i in FontSize.getFontSizeList().indices) {
                    if (FontSize.getFontSizeList()[i] == fontSize) {
                        mLastNearIndex = i
                        break
                    }
                }
                // A positive d moves to a lower index. If 14 sits at index 4, d=1 gives index 3;
                // an index past the end clamps to the last entry and a negative one to the first.
                val newIndex = mLastNearIndex - d
                val newSize = if (newIndex >= 0) {
                    if (newIndex >= FontSize.getFontSizeList().size) {
                        FontSize.getFontSizeList()[FontSize.getFontSizeList().size - 1]
                    } else {
                        FontSize.getFontSizeList()[newIndex]
                    }
                } else {
                    FontSize.getFontSizeList()[0]
                }
                return newSize
            } else {
                // 複数写真サイズは×2のステップで10～50%、それ以外は×5のステップで40～100%で設定
                return if (mMultiTouchZoomingTarget == MultiTouchZoomingTarget.LinkThumbnailImage || mMultiTouchZoomingTarget == MultiTouchZoomingTarget.SingleThumbnailImage) {
                    (fontSize + d * 5).coerceIn(40, 100)
                } else {
                    (fontSize + d * 2).coerceIn(10, 50)
                }
            }
        }

        /**
         * Reads the live TPConfig value that matches the target chosen for this gesture.
         */
        override fun getCurrentFontSize(): Int {
            return when (mMultiTouchZoomingTarget) {
                MultiTouchZoomingTarget.Font -> TPConfig.fontSizeList.value
                MultiTouchZoomingTarget.SingleThumbnailImage -> TPConfig.singlePhotoSizePercent.value
                MultiTouchZoomingTarget.MultiThumbnailImage -> TPConfig.multiPhotoSizePercent.value
                MultiTouchZoomingTarget.LinkThumbnailImage -> TPConfig.linkThumbnailSizePercent.value
            }
        }

    }

    // 最後のRecyclerViewのタッチEventのX座標
    var mLastRecyclerViewTouchX = 0f

    // マルチタッチズーム中
    var mMultiTouchZoomingFlag = false
    /**
     * Lock shared by the listener's finish and update callbacks.
     */
    var mMultiTouchZoomingLock = Any()

    /**
     * ツイート返信リクエスト ActivityLauncher
     *
     * openでoverride可とする
     */
    open val tweetReplyLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    /**
     * Null when the fragment is not attached. A non-null activity that does not implement
     * FennoRiaInterface makes the cast throw.
     */
    val fennoRiaActivity: FennoRiaInterface?
        get() = activity as FennoRiaInterface?

    fun showTwitLongerStatus(htmlUrl: String?) {
        // A null URL shows nothing.
        htmlUrl ?: return
        // The first callback opens the URL in an external browser and the second does nothing.
        fennoRiaActivity?.getMainUseCaseProvider()?.showTwitLongerUrlDialog(
            this@PagerFragmentImpl.requireContext(),
            lifecycleScope,
            htmlUrl,
            { fennoRiaActivity?.openExternalBrowser(htmlUrl) },
            {}
        )
    }

    abstract val mRecyclerViewPresenter: RecyclerViewPresenter

    /**
     * Acts only on RESULT_OK, and the work runs as a child of the fragment's current job on the
     * main thread.
     */
    val listCreateForAddUserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            coroutineTarget.launch {
                // リストキャッシュをクリア
                mainActivityViewModel.listInfo.clearListCache()

                // 作成したリストIDを取得
                val listId = result.data?.getLongExtra("LIST_ID", -1L) ?: -1L
                val userIdForAddList = mainActivityViewModel.listInfo.userIdForAddList

                // ユーザをリストに追加する
                val memberPresenter = ListMemberPresenter(this@PagerFragmentImpl)
                memberPresenter.addListMemberAsync(listId, userIdForAddList)
                // Clears the stored user id once the add call returns, so a later list creation
                // does not reuse it.
                mainActivityViewModel.listInfo.userIdForAddList = -1
            }
        }
    }

    /**
     * The Mastodon twin of listCreateForAddUserLauncher: adds the stored user to the list just made.
     */
    val createMastodonListForAddUserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Follows the same steps as listCreateForAddUserLauncher, but with the Mastodon list
            // info and member presenter.
            coroutineTarget.launch {
                mainActivityViewModel.mastodonListInfo.clearListCache()

                // With no result data or no LIST_ID extra, -1 is passed as the list id.
                val listId = result.data?.getLongExtra("LIST_ID", -1L) ?: -1L
                val userIdForAddList = mainActivityViewModel.mastodonListInfo.userIdForAddList

                MstListMemberPresenter(this@PagerFragmentImpl).addListMemberAsync(listId, userIdForAddList)
                // Resets the stored Mastodon user id once the add call returns.
                mainActivityViewModel.mastodonListInfo.userIdForAddList = -1
            }
        }
    }

}
