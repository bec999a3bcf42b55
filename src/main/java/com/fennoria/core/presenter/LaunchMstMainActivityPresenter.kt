/*
 * Asks the injected ActivityProvider for the main-screen intent of the user-timeline deck for the
 * account given at construction. It then adds the user id, the screen name and whether to show the
 * profile as extras, and starts the intent from the activity.
 */
package com.fennoria.core.presenter

import android.app.Activity
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.DeckType
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.shared_api.ActivityProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Opens a main screen of the Mastodon account.
 */
class LaunchMstMainActivityPresenter(private val activity: Activity, private val accountIdWIN: AccountIdWIN) : KoinComponent {
    /**
     * Resolved from Koin lazily, on the first call that needs it.
     */
    private val activityProvider: ActivityProvider by inject()

    fun showUserTimeline(userId: Long, screenNameWIN: ScreenNameWIN, showProfile: Boolean) {
        val intent = activityProvider.createMainActivityIntentForMastodon(activity, DeckType.MST_USERTIMELINE, accountIdWIN)
        intent.putExtra("USER_ID", userId)
        intent.putExtra("TARGET_DATA", screenNameWIN.screenName.rawValue)
        intent.putExtra("SHOW_PROFILE", showProfile)
        activity.startActivity(intent)
    }
}
