/*
 * Shows one direct-message thread as a timeline. A pull in onRefresh starts the network load with
 * this fragment as the callback. On a non-null result, onPostExecuteThreadLoadTask starts
 * MessageThreadDBLoader to read the store into the list. A reply screen launched through
 * messageReplyLauncher only sets mReloadDBAfterNextResume, and the next doResumeLogic turns that
 * flag into a doReload. Pager rows continue paging through MessageFragmentUtil, and rows holding a
 * message open click or long-click menus.
 */
package com.fennoria.message_timeline_fragment_impl

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.fennoria.core.FennoRiaInterface
import com.fennoria.db_api.listdata.DMEventThreadData
import com.fennoria.db_api.listdata.DMPagingListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.pf_message_timeline_fragment_impl.presenter.ShowDirectMessageClickMenuPresenter
import com.fennoria.message_timeline_fragment_impl.presenter.ShowDirectMessageLongClickMenuPresenter
import com.fennoria.pf_message_timeline_fragment_impl.usecase.MessageThreadDBLoader
import com.fennoria.pf_message_timeline_fragment_impl.usecase.MessageThreadLoadUseCase
import com.fennoria.message_timeline_fragment_impl.usecase.ReplyMessageUseCase
import com.fennoria.message_timeline_fragment_impl.util.MessageFragmentUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLog

class MessageThreadFragment : TimelineFragment(), MessageThreadLoadUseCaseCallback {

    /**
     * This pane never asks its base class for a forced reload.
     */
    override fun doForceReload(): Boolean {
        return false
    }

    override fun doResumeLogic(resume: Boolean) {
        super.doResumeLogic(resume)

        if (mReloadDBAfterNextResume) {
            // 投稿画面から戻ってきたので、引っ張ったときと同じく読み込む: the load saves the sent
            // message to the store, then reads the store again
            doReload()
            // The flag is cleared after one use, so later resumes with no new reply do not reload
            // again.
            mReloadDBAfterNextResume = false
        }
    }

    /**
     * Only messageReplyLauncher sets this, and only for RESULT_OK; the reload itself waits for the
     * next doResumeLogic.
     */
    private var mReloadDBAfterNextResume: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * The debug line is logged for every result, but a cancelled reply screen (anything but
     * RESULT_OK) leaves the flag unset, so no reload follows.
     */
    override val messageReplyLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        logger.dd("メッセージ投稿結果を反映させるためDBをリロードする")
        if (result.resultCode == Activity.RESULT_OK) {
            mReloadDBAfterNextResume = true
        }
    }

    /**
     * A null result changes nothing; any other result starts the DB read, even if nothing new was
     * inserted.
     */
    override suspend fun onPostExecuteThreadLoadTask(result: MessageThreadLoadUseCase.Result?, tpi: FennoRiaInterface) {
        if (result != null) {
            // DB読み込み
            doStartInitialDBLoader()
        }
    }

    override fun doStartInitialDBLoader() {
        // While a DB load is running or preparing, a second trigger (for example a resume and a
        // load result close together) returns here instead of starting a parallel loader.
        if (viewModel.dbLoadState.isRunningOrPreparing()) {
            return
        }
        // a load after the first one (a sent message, a pull) reads the store again
        viewModel.dbLoadState.setNotYet()
        MessageThreadDBLoader(this, paneInfo).startAsync()
    }

    /**
     * Only DM_PAGER rows start paging; they are cast to DMPagingListData, and this fragment is
     * passed as the callback that receives the load result. Every other row type is ignored.
     */
    override fun firePager(data: ListData, position: Int) {
        MyLog.dd("** ページャ発動, id[" + data.id + "]")
        when (data.type) {
            ListData.Type.DM_PAGER -> {
                MessageFragmentUtil(this).startPager(data.castAs(DMPagingListData::class.java), position, this)
            }
            else -> {
            }
        }
    }

    /**
     * NEWTWEET replies in this thread and returns true, so the base class never sees that button;
     * every other button falls through to super.
     */
    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        when (buttonFunction) {
            BottomToolbarFunction.NEWTWEET -> {
                ReplyMessageUseCase(this).replyMessage()
                return true // stop
            }
            else -> {}
        }
        return super.onClickBottomToolbarButton(buttonFunction)
    }

    /**
     * The pull runs the network load; the list is refreshed from the store only when
     * onPostExecuteThreadLoadTask gets a non-null result.
     */
    override fun onRefresh() {
        logger.dd("")
        MessageFragmentUtil(this).startLoadTask(this)
    }

    override fun onRecyclerViewItemClickLogic(data: ListData, view: View, position: Int) {
        when (data.type) {
            ListData.Type.DM_EVENT_THREAD_DATA -> {
                // The row must carry a dm; if it is null, !! throws a NullPointerException.
                ShowDirectMessageClickMenuPresenter(this).show((data as DMEventThreadData).dm!!)
            }
            else -> super.onRecyclerViewItemClickLogic(data, view, position)
        }
    }

    override fun onRecyclerViewItemLongClickLogic(data: ListData, view: View, position: Int): Boolean {
        // During a multi-touch zoom, long clicks are reported as not handled (false) and no menu
        // opens.
        if (mMultiTouchZoomingFlag) return false

        return when (data.type) {
            ListData.Type.DM_EVENT_THREAD_DATA -> {
                ShowDirectMessageLongClickMenuPresenter(this).show((data as DMEventThreadData).dm!!)
            }
            else -> super.onRecyclerViewItemLongClickLogic(data, view, position)
        }
    }
}
