/*
 * Posts a toot to the Mastodon instance of the account named in the intent, falling back to the
 * main account. Text, cursor, reply target and up to four images come from intent extras. The
 * activity is its own CoroutineScope through MainScope delegation, and onDestroy cancels that
 * scope's Job. On send, each image is uploaded in order, and the returned ids go out with the
 * status. Drafts are not offered here.
 */
package com.fennoria.compose

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.compose.model.AttachedMedia
import com.fennoria.core.util.TPCoroutineUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import mastodon4j.api.method.Media
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.koin.android.ext.android.inject

/**
 * The toot composer: text, the replied toot, attached images, and the post to the account's
 * instance. The result is RESULT_OK once the toot is posted.
 */
class MstComposeActivity : AppCompatActivity(), CoroutineScope by MainScope() {
    private val logger = MyLogger("[MstCompose]: ")
    private val accountProvider: AccountProvider by inject()
    private val accountRepository: AccountRepository by inject()
    private val sharedUtilProvider: SharedUtilProvider by inject()

    private var accountIdWIN = AccountIdWIN.DEFAULT
    val mReplyData = ReplyData()
    /**
     * Up to four images, with no action when they change.
     */
    val mFileAttachDelegate = FileAttachDelegate(this, 4) {}

    private val bodyEdit: EditText get() = findViewById(R.id.body_edit)

    override fun onCreate(savedInstanceState: Bundle?) {
        sharedUtilProvider.setTheme(this, ThemeType.WithToolbar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compose)

        // A missing INSTANCE_NAME falls back to the twitter instance name.
        accountIdWIN = AccountIdWIN(
            AccountId(intent.getLongExtra("ACCOUNT_ID", AccountId.DEFAULT_ID)),
            InstanceName(intent.getStringExtra("INSTANCE_NAME") ?: InstanceName.twitter.rawValue)
        )
        // The default account id stands for the main account.
        if (accountIdWIN.isDefaultAccountId()) accountIdWIN = accountProvider.mainAccountIdWIN
        // When the account is not found, the title shows accountIdWIN itself.
        title = "@" + (accountRepository.getAccountByAccountId(accountIdWIN)?.screenNameWIN ?: accountIdWIN)

        // -1 means no reply, and onSendClick passes the id only when it is positive.
        mReplyData.inReplyToStatusId = intent.getLongExtra("IN_REPLY_TO_STATUS_ID", -1L)
        // The photo accepter puts the shared images as Uri objects.
        intent.getParcelableExtra<Uri>("URI")?.let { mFileAttachDelegate.mAttachedFiles.add(AttachedMedia(it)) }
        // The single URI goes first, then URI_LIST in order.
        intent.getParcelableArrayListExtra<Uri>("URI_LIST")?.forEach { mFileAttachDelegate.mAttachedFiles.add(AttachedMedia(it)) }

        val body = intent.getCharSequenceExtra("BODY")?.toString() ?: ""
        bodyEdit.setText(body)
        // The cursor defaults to the end: body "abc" with no extras selects 3..3. A start of 9
        // becomes 3, and an end below start becomes start.
        val start = intent.getIntExtra("INIT_CURSOR_START", body.length).coerceIn(0, body.length)
        bodyEdit.setSelection(start, intent.getIntExtra("INIT_CURSOR_END", start).coerceIn(start, body.length))

        findViewById<TextView>(R.id.attach_button).setOnClickListener { mFileAttachDelegate.startGallery() }
        // This composer keeps no drafts.
        findViewById<View>(R.id.draft_button).visibility = View.GONE
        findViewById<TextView>(R.id.send_button).setOnClickListener { onSendClick() }
        // Shows thumbnails for images that came with the intent.
        mFileAttachDelegate.restoreImageViewInBackground(mFileAttachDelegate.attachedFileCount, null)
        mFileAttachDelegate.updateMediaSelectPreviewButtonState()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the MainScope job, which stops coroutines started by onSendClick.
        coroutineContext[Job]?.cancel()
    }

    private fun onSendClick() {
        val text = bodyEdit.text.toString()
        // An image alone is enough; only a post with neither text nor image is refused.
        if (text.isBlank() && mFileAttachDelegate.attachedFileCount == 0) {
            Toast.makeText(this, R.string.write_view_input_body, Toast.LENGTH_SHORT).show()
            return
        }
        launch {
            TPCoroutineUtil.runWithMastodonInstance(this@MstComposeActivity, logger, accountIdWIN, getString(R.string.toot_button), true, { client ->
                val mediaIds = mFileAttachDelegate.mAttachedFiles.map { media ->
                    val bytes = contentResolver.openInputStream(media.uri)!!.use { it.readBytes() }
                    // Each image is read whole into memory and uploaded in list order, so mediaIds
                    // keeps the attachment order. It is sent as form field "file" with file name
                    // "image", typed from the content resolver, or untyped if the type is unknown.
                    Media(client).postMedia(MultipartBody.Part.createFormData("file", "image", bytes.toRequestBody(contentResolver.getType(media.uri)?.toMediaTypeOrNull()))).execute().id
                }
                // An inReplyToStatusId of -1 becomes null, so the toot replies to nothing.
                client.statuses.postStatus(text, mReplyData.inReplyToStatusId.takeIf { it > 0 }, mediaIds).execute()
            }) {
                // The completion lambda takes no result and finishes with RESULT_OK.
                Toast.makeText(this@MstComposeActivity, R.string.write_view_sent_tweet, Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
