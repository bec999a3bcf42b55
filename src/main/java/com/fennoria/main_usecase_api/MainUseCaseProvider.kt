package com.fennoria.main_usecase_api

import android.app.Activity
import android.content.Context
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TabId
import kotlinx.coroutines.CoroutineScope
import twitter4j.Status
import twitter4j.User
import twitter4j.UserList

/**
 * The use cases of the main screen that pages, menus and presenters start.
 */
interface MainUseCaseProvider {
    fun moveTabPresenter(activity: FennoRiaInterface): MoveTabPresenter

    val addHomeTabUseCase: AddHomeTabUseCase

    /**
     * Lets the user pick one of the accounts (of serviceType, or the given ones); screenNameWIN is
     * the one marked as current.
     */
    fun showAccountSelectDialog(
        context: Context,
        scope: CoroutineScope,
        screenNameWIN: ScreenNameWIN?,
        serviceType: ServiceType? = null,
        accounts: List<TPAccount>? = null,
        customTitle: String? = null,
        onSelected: (TPAccount) -> Unit
    )

    /**
     * Loads the follow and follower ids of the account if they are old (or always when force).
     */
    suspend fun autoLoadFollowFollowerIdsAsync(activity: FennoRiaInterface, force: Boolean)

    fun showUrlSubMenu(activity: Activity, url: String, afterLogic: (() -> Unit)? = null)

    fun showTwiccaTrendPlugin(activity: FennoRiaInterface)

    fun showChangeTabNameDialog(activity: Activity, paneInfo: PaneInfo, onChanged: (String) -> Unit)

    fun showChangeTabColorDialog(activity: Activity, paneInfo: PaneInfo, onChanged: () -> Unit)

    fun startDeleteOldUserInfo(scope: CoroutineScope, keepCount: Long)

    fun showUserSelectDialog(activity: Activity, scope: CoroutineScope, onSelected: (User) -> Unit)

    fun showUserTimeline(activity: Activity, user: User)

    fun showTwitLongerUrlDialog(context: Context, scope: CoroutineScope, url: String, onOpenBrowser: () -> Unit, onCancel: () -> Unit)

    fun showThemeSelectMenu(activity: FennoRiaInterface)

    fun showImportDesignConfirmDialog(activity: Activity, status: Status)

    fun showColorLabelSettingDialog(activity: Activity, user: User?)

    fun showAccountListDialog(activity: FennoRiaInterface)

    fun sendDebugLog(context: Context, subject: String, message: String)

    fun getCacheFileDeleteDelegate(context: Context, deleteIntervalSec: Long, delayPerFile: Boolean): CacheFileDeleteDelegate
}

/**
 * Shows a page of the current deck when it has one; the moveTo*OrStartActivity forms open a new
 * main screen otherwise.
 */
interface MoveTabPresenter {
    /**
     * True when a page of paneType for the account (and matching filter) was shown.
     */
    fun moveToTab(paneType: PaneType, accountIdWIN: AccountIdWIN, filter: ((PaneInfo) -> Boolean)? = null): Boolean

    fun moveToOtherTab(tabId: TabId?): Boolean

    fun moveToHomeTab()

    fun moveToSearchTabOrStartActivity(searchText: String?)

    fun moveToReplyTabOrStartActivity()

    fun moveToNotificationTabOrStartActivity()

    fun moveToDMTabOrStartActivity()

    fun moveToTweetTabOrStartActivity(accountId: AccountId)
}

/**
 * Adds a list or a search pane to the home deck of the target screen and saves the deck.
 */
interface AddHomeTabUseCase {
    fun target(activity: FennoRiaInterface): AddHomeTabUseCase

    fun addUserListToHome(userList: UserList, accountId: AccountId)

    fun addSearchTabToHome(query: String)
}
