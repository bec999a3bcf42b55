package com.fennoria.main.ui

import android.app.Activity
import android.os.Bundle
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.DeckType
import com.fennoria.shared_core.asMainActivityProvider
import jp.quasatro.util.MyLog

// appshortcuts (fennoria://tweet|toot|search) を受信
class IntentAcceptorForAppShortcuts : Activity() {

    /**
     * Each helper looks up the activity provider through asMainActivityProvider at call time
     * rather than holding an injected field.
     */
    private fun doNewToot() {
        val activityProvider = asMainActivityProvider().activityProvider
        startActivity(activityProvider.createTootComposeActivityIntent(this, AccountIdWIN.DEFAULT))
    }

    private fun doNewTweet() {
        val activityProvider = asMainActivityProvider().activityProvider
        startActivity(activityProvider.createTweetComposeActivityIntent(this, AccountId.DEFAULT))
    }

    private fun doSearch() {
        val activityProvider = asMainActivityProvider().activityProvider
        startActivity(activityProvider.createMainActivityIntent(this, DeckType.SEARCH, AccountId.DEFAULT))
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        MyLog.dd("start")

        try {
            // uri: fennoria://toot
            val uri = intent.data
            if (uri == null) {
                MyLog.e("no data")
                finish()
                return
            }
            // Compared as the whole string, so a trailing slash or a query string makes no branch
            // match and nothing is started.
            val type = uri.toString()
            MyLog.dd("uri[$uri]")

            // 処理実行
            when (type) {
                "fennoria://toot" -> doNewToot()
                "fennoria://tweet" -> doNewTweet()
                "fennoria://search" -> doSearch()
            }

            // 終了
            finish()
        } catch (e: Exception) {
            MyLog.e(e)
            finish()
        }
    }
}
