/*
 * Posts a tweet for the account in the intent, or for the main account, with the reply target,
 * quote, cursor and images taken from intent extras. Every text edit and every attachment change
 * recomputes the remaining length through updateRemainLength. onSendClick checks content and
 * length and may show the preview first. post then uploads the images and the status through
 * TPCoroutineUtil.runWithTwitterInstance in the activity's own MainScope and, on success, caches
 * the new status in DBCache. Drafts and the back confirmation go through draftPresenter.delegate.
 */
package com.fennoria.compose

import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.auth_api.AccountProvider
import com.fennoria.compose.draft.TweetDraftPresenter
import com.fennoria.compose.model.AttachedMedia
import com.fennoria.compose.presenter.PreviewDialogPresenter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.core.util.TPCoroutineUtil
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.db_api.listdata.UserListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Theme
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_fragment_api.MediaUrlPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.MediaUrlPresenterImpl
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import com.twitter.twittertext.TwitterTextParser
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import twitter4j.StatusUpdate

/**
 * The tweet composer: text with its remaining length, reply and quote targets, attached images,
 * the preview, drafts, and the post. The result is RESULT_OK once the tweet is posted.
 */
class TweetComposeActivity : AppCompatActivity(), CoroutineScope by MainScope() {
    private val logger = MyLogger("[TweetCompose]: ")
    private val accountProvider: AccountProvider by inject()
    private val sharedUtilProvider: SharedUtilProvider by inject()
    /**
     * The logger is passed to the dispatcher's Koin definition as a parameter.
     */
    private val mediaUrlDispatcher: MediaUrlDispatcher by inject { parametersOf(logger) }
    /**
     * Built once, on first access, from the injected dispatcher.
     */
    val mediaUrlPresenter: MediaUrlPresenter by lazy { MediaUrlPresenterImpl(mediaUrlDispatcher) }
    val timelineAdapterProvider: TimelineAdapterProvider by inject()

    /**
     * Null when the account provider knows no Twitter screen name for the account.
     */
    var mScreenName: String? = null
    var myAccountId: AccountId = AccountId.DEFAULT
    val mReplyData = ReplyData()
    /**
     * Up to four images, and each change refreshes the remaining length.
     */
    val mFileAttachDelegate = FileAttachDelegate(this, 4) { updateRemainLength() }
    private val draftPresenter = TweetDraftPresenter(this)
    /**
     * The BODY extra as first shown. isInitialInputState compares against it, so a prefilled body
     * left as it is counts as untouched.
     */
    private var initialBody = ""

    private val bodyEdit: EditText get() = findViewById(R.id.body_edit)

    val isInitialInputState: Boolean
        get() = bodyEdit.text.toString() == initialBody && mFileAttachDelegate.attachedFileCount == 0

    override fun onCreate(savedInstanceState: Bundle?) {
        sharedUtilProvider.setTheme(this, ThemeType.WithToolbar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compose)

        myAccountId = AccountId(intent.getLongExtra("ACCOUNT_ID", AccountId.DEFAULT_ID))
        // The default account id stands for the main account.
        if (myAccountId == AccountId.DEFAULT) myAccountId = accountProvider.mainAccountId
        mScreenName = accountProvider.getMyScreenNameOfTwitter(myAccountId)?.rawValue
        title = "@$mScreenName"

        mReplyData.inReplyToStatusId = intent.getLongExtra("IN_REPLY_TO_STATUS_ID", -1L)
        // The first id in IN_REPLY_TO_STATUS_ID_LIST, when given, overrides IN_REPLY_TO_STATUS_ID.
        intent.getLongArrayExtra("IN_REPLY_TO_STATUS_ID_LIST")?.firstOrNull()?.let { mReplyData.inReplyToStatusId = it }
        mReplyData.inReplyToUserId = intent.getLongExtra("IN_REPLY_TO_USER_ID", -1L)
        mReplyData.attachmentUrl = intent.getStringExtra("ATTACHMENT_URL")
        intent.getParcelableExtra<Uri>("URI")?.let { mFileAttachDelegate.mAttachedFiles.add(AttachedMedia(it)) }
        intent.getParcelableArrayListExtra<Uri>("URI_LIST")?.forEach { mFileAttachDelegate.mAttachedFiles.add(AttachedMedia(it)) }

        initialBody = intent.getStringExtra("BODY") ?: ""
        bodyEdit.setText(initialBody)
        // The cursor defaults to the end of the body. start is clamped to 0..length and end to
        // start..length, so an out-of-range extra cannot break setSelection.
        val start = intent.getIntExtra("INIT_CURSOR_START", initialBody.length).coerceIn(0, initialBody.length)
        bodyEdit.setSelection(start, intent.getIntExtra("INIT_CURSOR_END", start).coerceIn(start, initialBody.length))
        // Added after setText, so the initial body does not trigger it; the first count comes from
        // restoreImageViewInBackground below, through the delegate's change callback.
        bodyEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = updateRemainLength()
        })

        findViewById<TextView>(R.id.attach_button).setOnClickListener { mFileAttachDelegate.startGallery() }
        findViewById<TextView>(R.id.draft_button).setOnClickListener { draftPresenter.delegate.showDrafts(draftPresenter) }
        findViewById<TextView>(R.id.send_button).setOnClickListener { onSendClick() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = draftPresenter.delegate.confirmFinish(isInitialInputState) { draftPresenter.saveToDraft() }
        })

        setupReplyArea()
        // Besides building thumbnails, this fires the delegate's callback and so shows the first
        // remaining length.
        mFileAttachDelegate.restoreImageViewInBackground(mFileAttachDelegate.attachedFileCount, null)
        mFileAttachDelegate.updateMediaSelectPreviewButtonState()
    }

    override fun onDestroy() {
        super.onDestroy()
        coroutineContext[Job]?.cancel()
    }

    /**
     * Shows the replied tweet (or user) above the form.
     */
    fun setupReplyArea() {
        val list = LinkedList<ListData>()
        // A cached replied tweet wins over the cached user, and with neither the list stays empty.
        val status = DBCache.sStatusCache[mReplyData.inReplyToStatusId]
        val user = DBCache.sUserCacheByUserId[mReplyData.inReplyToUserId]
        when {
            status != null -> list.add(StatusListData(status))
            user != null -> list.add(UserListData(user))
        }
        val recyclerView = findViewById<RecyclerView>(R.id.list)
        RecyclerViewUtil.setupRecyclerView(recyclerView, this)
        recyclerView.adapter = timelineAdapterProvider.createTimelineAdapter(
            this, null, AccountIdWIN(myAccountId, InstanceName.twitter), list, TimelineAdapterConfig(), logger, Theme.currentTheme
        )
    }

    /**
     * Remaining length by twitter-text's weighting (280 weighted characters).
     */
    private fun updateRemainLength() {
        // For example, 10 ASCII characters leave 270, while 10 CJK characters, weighted 2 each,
        // leave 260. Past the limit the number goes negative.
        val remain = 280 - TwitterTextParser.parseTweet(bodyEdit.text.toString()).weightedLength
        // With the setting off, the field is blanked, though the length is still computed.
        findViewById<TextView>(R.id.remain_text).text = if (TPConfig.showRemainTweetLength.value) remain.toString() else ""
    }

    private fun onSendClick() {
        val text = bodyEdit.text.toString()
        if (text.isBlank() && mFileAttachDelegate.attachedFileCount == 0) {
            Toast.makeText(this, R.string.write_view_input_body, Toast.LENGTH_SHORT).show()
            return
        }
        // Length is checked only when there is text, since an image-only tweet has blank text that
        // twitter-text would not accept.
        if (!TwitterTextParser.parseTweet(text).isValid && text.isNotBlank()) {
            Toast.makeText(this, R.string.write_view_body_length_error, Toast.LENGTH_SHORT).show()
            return
        }
        // With the confirm setting on, post runs only from the preview dialog's callback.
        if (TPConfig.showTweetConfirmDialog.value) {
            PreviewDialogPresenter(this).showPreviewDialog(text) { post(text) }
        } else {
            post(text)
        }
    }

    private fun post(text: String) {
        launch {
            TPCoroutineUtil.runWithTwitterInstance(this@TweetComposeActivity, logger, myAccountId, getString(R.string.write_view_send_button), true, { twitter ->
                val update = StatusUpdate(text)
                // The reply id is set only when positive, so -1 leaves a plain tweet.
                if (mReplyData.inReplyToStatusId > 0) update.inReplyToStatusId = mReplyData.inReplyToStatusId
                mReplyData.attachmentUrl?.let { update.attachmentUrl = it }
                val files = mFileAttachDelegate.mAttachedFiles
                // A single image is opened before the try so that finally can close it, and
                // setMedia sends it with the status.
                val singleStream = if (files.size == 1) contentResolver.openInputStream(files[0].uri) else null
                try {
                    if (files.size == 1) {
                        update.setMedia("image", singleStream)
                    } else if (files.size > 1) {
                        // Several images are uploaded one by one, each stream closed by use, and
                        // their ids are attached in list order.
                        update.setMediaIds(*files.map { file -> contentResolver.openInputStream(file.uri).use { twitter.uploadMedia("image", it).mediaId } }.toLongArray())
                    }
                    twitter.updateStatus(update)
                } finally {
                    singleStream?.close()
                }
            }) { status, _ ->
                if (status != null) {
                    // Cached by id in the same DBCache.sStatusCache that setupReplyArea looks up.
                    // A null status skips all of this and leaves the form open.
                    DBCache.sStatusCache.put(status.id, status)
                    Toast.makeText(this@TweetComposeActivity, R.string.write_view_sent_tweet, Toast.LENGTH_SHORT).show()
                    setResult(RESULT_OK)
                    finish()
                }
            }
        }
    }
}
