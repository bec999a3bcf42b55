/*
 * Handles text shared from other apps. onCreate does nothing when restored from saved state and
 * otherwise reads the incoming intent's extras. For the Full edition, a tweet_id extra or a status
 * URL at the start of EXTRA_TEXT opens the conversation deck for that id. Otherwise the edition
 * selects the tweet or toot compose screen, with subject and text merged into BODY by
 * setTextIntentToBody. The activity finishes after dispatching to a compose screen.
 */
package com.fennoria.main.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.DeckType
import com.fennoria.domain.EditionType
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.shared_api.ActivityProvider
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkConfig
import org.koin.android.ext.android.inject

// 他アプリからのテキスト受信
class IntentAccepterForText : Activity() {

    private val activityProvider: ActivityProvider by inject()
    private val editionDetector: EditionDetector by inject()

    private val edition: EditionType by lazy { editionDetector.editionType }

    /**
     * Despite the parameter name, onCreate passes the share intent's extras here. Subject "Hi"
     * with text "there" gives BODY "Hi there"; either alone is copied as is; with neither, BODY is
     * left unset.
     */
    private fun setTextIntentToBody(savedInstanceState: Bundle?, intent: Intent) {
        val title: CharSequence? = savedInstanceState?.getCharSequence(Intent.EXTRA_SUBJECT)
        val text = savedInstanceState?.getCharSequence(Intent.EXTRA_TEXT)

        if (title != null) {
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
    }

    // ツイート詳細画面を開く
    private fun showTweet(id: Long) {
        // Opens the conversation deck for the default account; used both for a tweet_id extra and
        // for an id taken from a status URL.
        val intent = activityProvider
            .createMainActivityIntent(this, DeckType.CONVERSATION, AccountId.DEFAULT)
        intent.putExtra("TARGET_DATA", id.toString())
        intent.putExtra("SHOW_QUOTED_TWEETS_TAB", false)
        startActivity(intent)
    }

    // (ぞ〜ぺん) 投稿画面起動
    private fun startTootComposeActivity(savedInstanceState: Bundle?) {
        val intent = activityProvider.createTootComposeActivityIntent(this, AccountIdWIN.DEFAULT)
        // Exceptions are logged and swallowed so onCreate still reaches finish(); the tweet
        // variant below does the same.
        try {
            setTextIntentToBody(savedInstanceState, intent)
            // カーソル位置を左に設定
            intent.putExtra("INIT_CURSOR_START", 0)
            intent.putExtra("INIT_CURSOR_END", 0)
            startActivity(intent)
        } catch (e: Exception) {
            MyLog.e(e)
        }
    }

    // ツイート投稿画面起動
    private fun startTweetComposeActivity(savedInstanceState: Bundle?) {
        val intent = activityProvider.createTweetComposeActivityIntent(this, AccountId.DEFAULT)
        try {
            setTextIntentToBody(savedInstanceState, intent)
            // カーソル位置を左に設定
            intent.putExtra("INIT_CURSOR_START", 0)
            intent.putExtra("INIT_CURSOR_END", 0)
            startActivity(intent)
        } catch (e: Exception) {
            MyLog.e(e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MyLog.dd("start")

        // 画面復帰時には何もしない
        if (savedInstanceState != null) {
            // Activity の復帰なので処理不要
            MyLog.dd("Activityの復帰なので処理不要")
            // Returning early keeps a recreated activity from handling the same share a second
            // time.
            return
        }

        // get extras
        val savedInstanceState = intent?.extras
        // This local shadows the onCreate parameter, which is known to be null past the check
        // above; from here on it holds the share intent's extras.
        if (savedInstanceState != null) {
            // Every extra is logged only when debug mode is on.
            if (TkConfig.debugMode.value) {
                savedInstanceState.keySet().forEach { name ->
                    MyLog.dd("extras $name -> ${savedInstanceState[name]}")
                }
            }
        }

        // ステータスURL
        if (savedInstanceState != null && edition.isFull()) {
            // (ぞ〜ぺんでは使わない)
            val tweetIdLong = savedInstanceState.getLong("tweet_id", -1L).takeIf { it != -1L }
            // getLong defaults to -1 and takeIf maps -1 to null, so a tweet_id of -1 counts as
            // absent.
            if (tweetIdLong != null) {
                // ツイートIDを受信した場合は詳細画面を開く
                MyLog.dd("extracted from tweet_id[$tweetIdLong]")
                showTweet(tweetIdLong)
                // Returning here, and after the URL match below, skips the finish() at the end of
                // onCreate.
                return
            }
            val text = savedInstanceState.getCharSequence(Intent.EXTRA_TEXT)
            if (text != null) {
                // The pattern must match from the start of the text: http or https, twitter.com,
                // one user segment, /status/, then a captured run of digits; text after the digits
                // does not stop a match. A non-null result is parsed with toLong.
                val id = StringUtil.extractMatchString(
                    "^https?://twitter.com/[^/]+/status/([0-9]+)",
                    text.toString(),
                    null
                )
                // ステータスURLの場合はツイッター処理
                if (id != null) {
                    MyLog.dd("extracted from text[$id][$text]")
                    showTweet(id.toLong())
                    return
                }
            }
        }

        // Editions other than these three launch nothing, but finish() below still runs.
        when (edition) {
            EditionType.Full -> startTweetComposeActivity(savedInstanceState)
            EditionType.ついぺんリサーチ -> MyLog.ee("リサーチは未対応(Manifestに書いてないからここに来ないはず)")
            EditionType.ぞーぺん -> startTootComposeActivity(savedInstanceState)
            else -> Unit
        }

        // 終了
        finish()
    }

}
