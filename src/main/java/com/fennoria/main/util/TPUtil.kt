/*
 * Small helpers that read the installed version code of the free-edition package and open the main
 * activity focused on a user.
 */
package com.fennoria.main.util

import android.app.Activity
import android.content.Context

import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.shared_core.asMainActivityProvider

import jp.quasatro.util.AppUtil

object TPUtil {

    fun getFreeEditionVersionCode(activity: Activity): Int {
        // The lookup is by package name, so the value belongs to that package rather than
        // necessarily to the running app.
        return AppUtil.getApplicationVersionCode(activity, "com.fennoria")
    }

    fun showUser(
        context: Context,
        currentPaneAccountId: AccountId,
        name: ScreenName?,
        withSubscription: Boolean
    ) {
        // The provider builds the intent; a null name is passed on as is.
        val intent = context.asMainActivityProvider().activityProvider.createMainActivityIntentForUser(
            context,
            currentPaneAccountId,
            name,
            withSubscription
        )
        context.startActivity(intent)
    }
}
