/*
 * Receives images and text shared from other apps and forwards them to a compose screen. onCreate
 * picks the toot or tweet compose intent by edition and builds its extras from the incoming
 * intent. Subject and text go into BODY. A single EXTRA_STREAM Uri goes into URI, or a list of
 * them into URI_LIST. For a VIEW intent with no extras, its data Uri goes into URI. The compose
 * screen is launched for a result, and this activity stays open until that callback finishes it;
 * an exception while building or launching finishes it at once.
 */
package com.fennoria.main.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.EditionType
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.shared_api.ActivityProvider
import jp.quasatro.util.MyLog
import org.koin.android.ext.android.inject

// 他アプリからの画像を受信
class IntentAccepterForPhoto : AppCompatActivity() {

    private val activityProvider: ActivityProvider by inject()
    private val editionDetector: EditionDetector by inject()

    /**
     * Resolved on first use in onCreate, after Koin has supplied editionDetector.
     */
    private val edition: EditionType by lazy { editionDetector.editionType }

    /**
     * Registered as a field initializer so registration happens before the activity is started, as
     * the Activity Result API requires; the returned result itself is ignored.
     */
    private val composeActivityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        MyLog.dd("finish")
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MyLog.dd("start")

        // Built outside the try block, so a failure here is not handled by the catch below.
        val intent = if (edition.isぞーぺん()) {
            activityProvider.createTootComposeActivityIntent(this, AccountIdWIN.DEFAULT)
        } else {
            activityProvider.createTweetComposeActivityIntent(this, AccountId.DEFAULT)
        }
        try {
            // 受信した Intent
            val targetIntent = this.intent

            val action = targetIntent.action
            MyLog.ii("action[$action], data[${targetIntent.data}][${targetIntent.dataString}]")
            val extras = targetIntent.extras
            if (extras != null) {
                val text = extras.getCharSequence(Intent.EXTRA_TEXT)
                val title: CharSequence? = extras.getCharSequence(Intent.EXTRA_SUBJECT)
                if (title != null) {
                    // Subject "Hi" with text "there" gives BODY "Hi there"; either one alone is
                    // copied as is, and with neither BODY is not set.
                    val titleStr = title.toString()
                    if (text != null) {
                        // EXTRA_SUBJECT + EXTRA_TEXT
                        intent.putExtra("BODY", "$titleStr $text")
                    } else {
                        // EXTRA_SUBJECT のみ
                        intent.putExtra("BODY", titleStr)
                    }
                } else if (text != null) {
                    // EXTRA_TEXT のみ
                    intent.putExtra("BODY", text)
                }

                // 単一画像の取得
                if (Intent.ACTION_SEND == action) {
                    // 画像URIの取得
                    if (extras.containsKey(Intent.EXTRA_STREAM)) {
                        val uri = targetIntent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                        intent.putExtra("URI", uri)
                    }
                }

                // 複数画像の取得
                if (Intent.ACTION_SEND_MULTIPLE == action) {
                    // ACTION_SEND and ACTION_SEND_MULTIPLE are checked separately against one
                    // action, so at most one of URI and URI_LIST is set.
                    if (extras.containsKey(Intent.EXTRA_STREAM)) {
                        val uriList = targetIntent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                        intent.putParcelableArrayListExtra("URI_LIST", uriList)
                    }
                }
            } else {
                // Extras なし

                // VIEW action
                if ("android.intent.action.VIEW" == action) {
                    // Reached only when the intent carries no extras at all, so a VIEW intent with
                    // any extra never gets a URI from its data.
                    if (targetIntent.data != null) {
                        intent.putExtra("URI", targetIntent.data)
                    }
                }
            }

            // Both cursor extras are 0, placing the caret at the start of the body.
            intent.putExtra("INIT_CURSOR_START", 0)
            intent.putExtra("INIT_CURSOR_END", 0)
            composeActivityLauncher.launch(intent)
        } catch (e: Exception) {
            MyLog.e(e)
            MyLog.dd("finish")
            finish()
        }
    }
}
