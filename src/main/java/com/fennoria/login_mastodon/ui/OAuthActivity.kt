package com.fennoria.login_mastodon.ui

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the Mastodon OAuth screen (MstOAuthActivity): the steps of one authorization, kept in
 * OAuthActivityViewModel.mState.
 */
abstract class OAuthActivity : AppCompatActivity() {
    enum class MyState {
        // the app is not registered on the instance yet, or its authorize page not opened
        BeforeRequest,
        // the authorize page is open in the browser; the callback brings the code
        WaitingForCallback,
        // the account is stored
        Done,
    }
}
