/*
 * Takes a viewed URL, classifies it with TwitterIntentDispatcher and opens the matching screen for
 * the default account, or passes the URL on; it always finishes afterwards.
 */
package com.fennoria.main.twitter_intent_accepter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.fennoria.domain.AccountId
import com.fennoria.domain.DeckType
import com.fennoria.shared_core.asMainActivityProvider
import jp.quasatro.util.MyLog

/**
 * Twitter URLs opened with this program: each kind (TwitterIntentDispatcher) goes to its screen
 * or tab; what the program has no screen for goes on to the browser.
 */
class TwitterIntentAccepterActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data
        // Nothing to route without data, so it closes at once.
        if (uri == null) {
            finish()
            return
        }
        val activityProvider = asMainActivityProvider().activityProvider
        // A non-numeric status id or an unhandled kind leaves target null.
        val target: Intent? = when (val result = TwitterIntentDispatcher().dispatch(uri)) {
            // The body joins the non-null text and url parameters with a space, e.g. "hi x".
            Result.Tweet, Result.Share ->
                activityProvider.createTweetComposeActivityIntent(this, AccountId.DEFAULT)
                    .putExtra("BODY", listOfNotNull(uri.getQueryParameter("text"), uri.getQueryParameter("url")).joinToString(" "))
            is Result.Status -> result.statusId.toLongOrNull()?.let { activityProvider.createMainActivityIntentForTweet(this, AccountId.DEFAULT, it) }
            is Result.UserTimeline -> activityProvider.createMainActivityIntentForUser(this, AccountId.DEFAULT, result.screenName, true)
            is Result.Search -> activityProvider.createMainActivityIntent(this, DeckType.SEARCH, AccountId.DEFAULT).putExtra("TARGET_DATA", result.query)
            else -> null
        }
        MyLog.dd("[$uri] -> [$target]")
        // A null target re-sends the URL, limited by the selector to apps handling plain http
        // links.
        startActivity(target ?: Intent(Intent.ACTION_VIEW, uri).apply { selector = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://")) })
        finish()
    }
}
