/*
 * Shows the list of direct-message threads and opens one thread per row. onRefresh starts the
 * network load with this fragment as the callback. onPostExecuteThreadLoadTask rebuilds the list
 * through MessageThreadListReflector, shows a toast with the inserted count, signals
 * unreadCountUpdated and, for TW_DM_EVENT_THREAD_LIST panes, may store the top thread's did. A row
 * click opens a thread screen through threadActivityLauncher. Its return sets
 * mReloadDBAfterNextResume, which the next doResumeLogic turns into doStartInitialDBLoader.
 */
package com.fennoria.message_timeline_fragment_impl

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.fennoria.core.FennoRiaInterface
import com.fennoria.db_api.listdata.DMEventThreadListData
import com.fennoria.db_api.listdata.DMPagingListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneType
import com.fennoria.message_timeline_fragment_impl.presenter.ShowDirectMessageThreadListLongClickMenuPresenter
import com.fennoria.pf_message_timeline_fragment_impl.reflector.MessageThreadListReflector
import com.fennoria.message_timeline_fragment_impl.usecase.MessageThreadListDBLoader
import com.fennoria.pf_message_timeline_fragment_impl.usecase.MessageThreadLoadUseCase
import com.fennoria.message_timeline_fragment_impl.usecase.ReplyMessageUseCase
import com.fennoria.message_timeline_fragment_impl.util.MessageFragmentUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLog

class MessageThreadListFragment : TimelineFragment(), MessageThreadLoadUseCaseCallback {

    override fun doResumeLogic(resume: Boolean) {
        super.doResumeLogic(resume)

        if (mReloadDBAfterNextResume) {
            // 画面から戻ってきたので DB リロード
            doStartInitialDBLoader()
            // The flag is cleared after one use, so later resumes do not reload again.
            mReloadDBAfterNextResume = false
        }
    }

    /**
     * Only threadActivityLauncher sets this, and it does so for any result code, unlike the thread
     * screen's launcher, which checks RESULT_OK.
     */
    private var mReloadDBAfterNextResume: Boolean = false

    override fun onRecyclerViewItemLongClickLogic(data: ListData, view: View, position: Int): Boolean {
        // During a multi-touch zoom, long clicks return false and no menu opens.
        if (mMultiTouchZoomingFlag) return false

        return when (data.type) {
            ListData.Type.DM_EVENT_THREAD_LIST -> {
                ShowDirectMessageThreadListLongClickMenuPresenter(this).show((data as DMEventThreadListData).dm!!)
            }
            else -> super.onRecyclerViewItemLongClickLogic(data, view, position)
        }
    }

    override suspend fun onPostExecuteThreadLoadTask(result: MessageThreadLoadUseCase.Result?, tpi: FennoRiaInterface) {
        if (result != null) {
            MyLog.dd("inserted[" + result.insertedMessageCount + "], messages[" + result.messages?.size + "]")

            // 再構築
            run {
                // The last argument compares inserted with fetched. Example: 3 inserted of 20
                // fetched gives true, and 20 of 20 gives false. If messages is null, it counts as
                // 0 fetched, so the argument is false and the cursor passed is null.
                MessageThreadListReflector(this@MessageThreadListFragment).reflectNewDataToList(
                    result.threadList,
                    result.messages?.nextCursor,
                    null,
                    result.insertedMessageCount < (result.messages?.size
                        ?: 0)
                )
            }
        }

        if (result != null) {
            val insertedMessageCount = result.insertedMessageCount
            // The toast appears only when at least one message was inserted; with 0 inserted it is
            // skipped.
            if (insertedMessageCount >= 1) {
                Toast.makeText(tpi,
                    getString(com.fennoria.timeline_fragment_impl.R.string.loaded_messages, insertedMessageCount),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // This runs even for a null result, so the unread-count signal fires after every call to
        // this callback.
        tpi.viewModel.unreadCountUpdated.call()

        if (paneType == PaneType.TW_DM_EVENT_THREAD_LIST) {
            // A null result also gives a null cursor, but its threadList is null as well, so
            // nothing is stored.
            val cursor = result?.paging?.cursor

            // cursor is empty -> set the top data id
            if (cursor == null) {
                val threadList = result?.threadList
                if (threadList != null && threadList.isNotEmpty()) {
                    // The first thread's did is stored; an empty list stores nothing.
                    tpi.viewModel.setDMTopDataId(threadList[0].did, tpi)
                }
            }
        }
    }

    override fun onRecyclerViewItemClickLogic(data: ListData, view: View, position: Int) {
        when (data.type) {
            ListData.Type.DM_EVENT_THREAD_LIST -> {
                // 個別スレ開く
                val activity = this.activity ?: return
                val dm = (data as DMEventThreadListData).dm!!
                // This picks the other party: if the tab account is the recipient, the sender is
                // chosen, otherwise the recipient. Example: tab 10, sender 20, recipient 10 gives
                // 20; sender 10, recipient 20 also gives 20.
                val senderUserId = if (dm.recipientId == tabAccountId.value) {
                    dm.senderId
                } else {
                    dm.recipientId
                }
                // user may be null; SCREEN_NAME is then put as null, while USER_ID is always set.
                val user = rawDataRepository.loadUser(senderUserId)
                val intent = activityProvider.createMainActivityIntent(
                    activity, DeckType.DM_EVENT_THREAD, tabAccountId)
                intent.putExtra("USER_ID", senderUserId)
                intent.putExtra("SCREEN_NAME", user?.screenName)
                // Launching through threadActivityLauncher is what triggers the DB reload on
                // return.
                threadActivityLauncher.launch(intent)
            }
            else -> super.onRecyclerViewItemClickLogic(data, view, position)
        }
    }

    /**
     * The result is not inspected; any return from the thread screen sets the flag.
     */
    private val threadActivityLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // 画面から戻ってきたら DB リロードする
        mReloadDBAfterNextResume = true
    }

    override fun doStartInitialDBLoader() {
        // While a DB load is running or preparing, a second trigger returns here instead of
        // starting a parallel loader.
        if (viewModel.dbLoadState.isRunningOrPreparing()) {
            return
        }
        // a load after the first one (back from a thread) reads the store again
        viewModel.dbLoadState.setNotYet()
        MessageThreadListDBLoader(this, paneInfo).startAsync()
    }

    /**
     * Only DM_PAGER rows start paging, with this fragment as the callback; other row types are
     * ignored.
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
     * Here NEWTWEET calls chooseReplyToUser instead of replyMessage and returns true, so the base
     * class does not handle it.
     */
    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        when (buttonFunction) {
            BottomToolbarFunction.NEWTWEET -> {
                ReplyMessageUseCase(this).chooseReplyToUser()
                return true // stop
            }
            else -> {}
        }
        return super.onClickBottomToolbarButton(buttonFunction)
    }

    /**
     * The pull runs the network load, and onPostExecuteThreadLoadTask then rebuilds the list from
     * its result.
     */
    override fun onRefresh() {
        logger.dd("")
        MessageFragmentUtil(this).startLoadTask(this)
    }
}
