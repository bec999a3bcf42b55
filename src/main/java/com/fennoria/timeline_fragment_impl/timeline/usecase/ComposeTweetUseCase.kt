package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.fennoria.domain.ScreenName
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl

class ComposeTweetUseCase(private val f: PagerFragmentImpl) {
    /**
     * Opens the compose screen with text as the body; the caret starts at the head of the body.
     */
    fun composeTweet(text: String) {
        val intent = f.activityProvider.createTweetComposeActivityIntent(f.activity, f.tabAccountId)
        intent.putExtra("BODY", text)
        intent.putExtra("INIT_CURSOR_START", 0)
        intent.putExtra("INIT_CURSOR_END", 0)
        f.startActivity(intent)
    }

    /**
     * Opens the compose screen with "@name " as the body, through launcher so the page learns of
     * the sent reply.
     */
    fun replyTweet(screenName: ScreenName, launcher: ActivityResultLauncher<Intent>) {
        val intent = f.activityProvider.createTweetComposeActivityIntent(f.activity, f.tabAccountId)
        intent.putExtra("BODY", "@${screenName.rawValue} ")
        launcher.launch(intent)
    }
}
