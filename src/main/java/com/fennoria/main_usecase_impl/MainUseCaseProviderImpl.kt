/*
 * Collects the main screen's use cases behind one provider. Most methods build a new use case or
 * presenter on each call and hand the arguments straight on, so this class keeps no state of its
 * own. The rest build their dialogs here. The account list and the account picker share one
 * builder, accountSelectDialog, and the list adds a login entry before showing it. The repository,
 * activity provider and flavor constants come from Koin through lazy inject, so each is resolved
 * on first use. Several methods cast a plain Activity to FennoRiaInterface and fail with
 * ClassCastException for any other screen.
 */
package com.fennoria.main_usecase_impl

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.util.TPCoroutineUtil
import com.fennoria.db_api.DBCache
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.main_usecase_api.AddHomeTabUseCase
import com.fennoria.main_usecase_api.CacheFileDeleteDelegate
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.main_usecase_api.MoveTabPresenter
import com.fennoria.main_usecase_impl.usecase.AutoLoadFollowFollowerIdsUseCase
import com.fennoria.main_usecase_impl.usecase.DeleteAccountUseCase
import com.fennoria.main_usecase_impl.usecase.DeleteOldUserInfoUseCase
import com.fennoria.main_usecase_impl.usecase.ShowColorLabelSettingUseCase
import com.fennoria.main_usecase_impl.usecase.ShowInstanceInfoPresenter
import com.fennoria.main_usecase_impl.usecase.ShowMstColorLabelSettingUseCase
import com.fennoria.main_usecase_impl.usecase.ShowThemeSelectMenuPresenter
import com.fennoria.main_usecase_impl.usecase.ShowTwitLongerUrlDialogUseCase
import com.fennoria.main_usecase_impl.usecase.ShowUrlSubMenuPresenter
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mastodon4j.api.method.Accounts
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.Status
import twitter4j.User

/**
 * The main screen's use cases behind one face; the activities passed in are main screens
 * (FennoRiaInterface) wherever a use case needs one.
 */
class MainUseCaseProviderImpl : MainUseCaseProvider, KoinComponent {
    /**
     * Passed to the coroutine helpers below so their failures are logged under an empty prefix.
     */
    private val logger = MyLogger("")
    private val accountRepository: AccountRepository by inject()
    private val activityProvider: ActivityProvider by inject()
    private val flavorConstants: FlavorConstants by inject()

    /**
     * Each call gets a new presenter bound to the given screen.
     */
    override fun moveTabPresenter(activity: FennoRiaInterface): MoveTabPresenter = MoveTabPresenterImpl(activity)

    /**
     * A getter, not a stored value, so every read creates a new use case.
     */
    override val addHomeTabUseCase: AddHomeTabUseCase
        get() = AddHomeTabUseCaseImpl()

    /**
     * Twitter accounts show their screenName and all others their screenNameWIN, both after "@".
     */
    private val TPAccount.label: String
        get() = "@" + if (instanceName.isTwitter()) screenName else screenNameWIN

    /**
     * The current account (screenNameWIN) is marked in orange; its icon shows when the user is in
     * the cache.
     */
    override fun showAccountSelectDialog(
        context: Context,
        scope: CoroutineScope,
        screenNameWIN: ScreenNameWIN?,
        serviceType: ServiceType?,
        accounts: List<TPAccount>?,
        customTitle: String?,
        onSelected: (TPAccount) -> Unit
    ) {
        accountSelectDialog(context, screenNameWIN, serviceType, accounts, customTitle, onSelected).show()
    }

    private fun accountSelectDialog(
        context: Context,
        screenNameWIN: ScreenNameWIN?,
        serviceType: ServiceType?,
        accounts: List<TPAccount>?,
        customTitle: String?,
        onSelected: (TPAccount) -> Unit
    ): IconAlertDialogBuilder {
        // An explicit account list wins and serviceType is then ignored. Without a list, every
        // stored account is kept when serviceType is null, else only that service's. An empty
        // result still builds a dialog holding only its title.
        val targets = accounts ?: accountRepository.getAccounts().filter { serviceType == null || it.serviceType == serviceType }
        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        if (customTitle != null) builder.setTitle(customTitle) else builder.setTitle(R.string.account_list)
        for (account in targets) {
            // Each item's tap callback captures its own account.
            val item = builder.addMenu(account.label, TPIcons.profile) { onSelected(account) }
            // The icon URL is null, so no picture is set, unless the user is already in DBCache
            // under this screen name.
            item.setLeftIconUrl(DBCache.sUserCacheByScreenName[account.screenName]?.let { ProfileImage.getUrlByQualitySetting(it) })
            // The match is by screenNameWIN, so exactly the account equal to the one passed in is
            // coloured.
            if (account.screenNameWIN == screenNameWIN) item.setLeftLabelColor(TPColor.COLOR_ORANGE)
        }
        // Returned unshown so showAccountListDialog can append its login entry first.
        return builder
    }

    override suspend fun autoLoadFollowFollowerIdsAsync(activity: FennoRiaInterface, force: Boolean) {
        AutoLoadFollowFollowerIdsUseCase(activity).loadAsync(force)
    }

    override fun showUrlSubMenu(activity: Activity, url: String, afterLogic: (() -> Unit)?) {
        // Throws ClassCastException if the activity is not a FennoRiaInterface.
        ShowUrlSubMenuPresenter(activity as FennoRiaInterface).show(url, afterLogic)
    }

    /**
     * The installed twicca trend plugins; the one tapped is started.
     */
    override fun showTwiccaTrendPlugin(activity: FennoRiaInterface) {
        val pm = activity.packageManager
        // Lists the activities that answer this action; an app with several plugins yields several
        // menu entries.
        val plugins = pm.queryIntentActivities(Intent("jp.r246.twicca.ACTION_SHOW_TREND"), 0)
        // Without any plugin only a toast appears and no dialog is built.
        if (plugins.isEmpty()) {
            Toast.makeText(activity, R.string.twicca_plugin_not_found, Toast.LENGTH_SHORT).show()
            return
        }
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.addTwiccaPluginMenus(plugins, pm, null)
        builder.show()
    }

    /**
     * The text starts as the tab's title; OK hands on the text entered.
     */
    override fun showChangeTabNameDialog(activity: Activity, paneInfo: PaneInfo, onChanged: (String) -> Unit) {
        // Prefilled with the tab's default title; OK passes the text even when the user emptied
        // it.
        val edit = EditText(activity).apply { setText(paneInfo.getDefaultPageTitle(activity)) }
        AlertDialog.Builder(activity)
            .setTitle(R.string.menu_change_name)
            .setView(edit)
            .setPositiveButton(R.string.common_ok) { _, _ -> onChanged(edit.text.toString()) }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * The tab's icon in each selectable colour; the default colour clears the tab's own.
     */
    override fun showChangeTabColorDialog(activity: Activity, paneInfo: PaneInfo, onChanged: () -> Unit) {
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle(paneInfo.getDefaultPageTitle(activity))
        // The icon shows in menuColor while color is the value stored on the tab, so the two can
        // differ. The cast throws if the pane's param is not a PaneInfoImpl.Param.
        fun addColor(title: String, color: TPColor, menuColor: TPColor) = builder.addMenu(title, paneInfo.iconId, menuColor) {
            (paneInfo.param as PaneInfoImpl.Param).setColor(color)
            onChanged()
        }
        // The default entry stores SELECTABLE_COLOR_INVALID but draws its icon in
        // DEFAULT_TAB_ICON_COLOR.
        addColor(activity.getString(R.string.default_color), TPColor.SELECTABLE_COLOR_INVALID, TPColor.DEFAULT_TAB_ICON_COLOR)
        // Each selectable colour is titled with its hex value after "#" and both stores and shows
        // that same colour.
        TPColor.SELECTABLE_COLORS.forEach { addColor("#" + SharedUtil.hex(it), it, it) }
        builder.show()
    }

    override fun startDeleteOldUserInfo(scope: CoroutineScope, keepCount: Long) {
        DeleteOldUserInfoUseCase(scope, keepCount).start()
    }

    /**
     * Asks for a screen name and looks the user up.
     */
    override fun showUserSelectDialog(activity: Activity, scope: CoroutineScope, onSelected: (User) -> Unit) {
        val edit = EditText(activity).apply { hint = "@" }
        AlertDialog.Builder(activity)
            .setTitle(R.string.menu_show_user)
            .setView(edit)
            .setPositiveButton(R.string.common_ok) { _, _ ->
                val screenName = edit.text.toString().trim().removePrefix("@")
                // Empty input, or a lone "@", closes the dialog without a lookup.
                if (screenName.isEmpty()) return@setPositiveButton
                scope.launch {
                    // The lookup runs as the default account in the caller's scope. A null user
                    // never reaches onSelected.
                    TPCoroutineUtil.runWithTwitterInstance(activity, logger, AccountId.DEFAULT, "Loading...", false,
                        { it.showUser(screenName) }, { user, _ -> user?.let(onSelected) })
                }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    override fun showUserTimeline(activity: Activity, user: User) {
        // Opens a new main screen on the user's timeline with the default account.
        activity.startActivity(activityProvider.createMainActivityIntentForUser(activity, AccountId.DEFAULT, ScreenName(user.screenName), false))
    }

    override fun showTwitLongerUrlDialog(context: Context, scope: CoroutineScope, url: String, onOpenBrowser: () -> Unit, onCancel: () -> Unit) {
        ShowTwitLongerUrlDialogUseCase(context, scope, url, onOpenBrowser, onCancel).start()
    }

    override fun showThemeSelectMenu(activity: FennoRiaInterface) {
        ShowThemeSelectMenuPresenter.showThemeSelectMenu(activity)
    }

    override fun showImportDesignConfirmDialog(activity: Activity, status: Status) {
        ImportDesignUseCase(activity).showImportDesignConfirm(status)
    }

    override fun showColorLabelSettingDialog(activity: Activity, user: User?) {
        // Casts to FennoRiaInterface, which throws for any other activity.
        ShowColorLabelSettingUseCase(activity as FennoRiaInterface).showColorLabelSetting(user)
    }

    /**
     * The accounts; a tap opens that account's menu. "Account add" opens the login screen, whose
     * login adds the account.
     */
    override fun showAccountListDialog(activity: FennoRiaInterface) {
        // The main account is the one marked; tapping any account opens showAccountMenu instead of
        // a plain selection.
        val builder = accountSelectDialog(activity, activity.accountProvider.mainAccountScreenNameWIN, null, null, null) {
            showAccountMenu(activity, it)
        }
        // Appended below the accounts because accountSelectDialog returns its builder unshown.
        builder.addMenu(R.string.account_add, TPIcons.login) {
            activity.startActivity(activityProvider.createLoginActivityIntent(activity, flavorConstants.twitterCallbackUrl))
        }
        builder.show()
    }

    /**
     * Switch to it (restarts the screen), Mastodon's instance info and colour labels, delete.
     */
    private fun showAccountMenu(tp: FennoRiaInterface, account: TPAccount) {
        val builder = tp.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(account.label)
        // The switch entry is hidden for the account already in use. Tapping it only sets the view
        // model's value, and whatever observes that value acts on it.
        if (account.accountIdWIN != tp.accountProvider.mainAccountIdWIN) {
            builder.addMenu(R.string.change_account, TPIcons.accounts) { tp.viewModel.changeAccountAndReboot.value = account }
        }
        // Instance info and colour labels are offered only for accounts not on Twitter.
        if (!account.instanceName.isTwitter()) {
            builder.addMenu(R.string.menu_instance_info, TPIcons.accounts) { ShowInstanceInfoPresenter(tp).show(account) }
            builder.addMenu(R.string.config_color_label, TPIcons.setColorLabel) {
                // Runs in the screen's lifecycleScope, so it is cancelled with the screen. It
                // verifies the account's credentials first and opens the label settings with that
                // result.
                tp.lifecycleScope.launch {
                    TPCoroutineUtil.runWithMastodonInstance(tp, logger, account.accountIdWIN, "Loading...", false,
                        { Accounts(it).getVerifyCredentials().execute() },
                        { ShowMstColorLabelSettingUseCase(tp, account.instanceName, it).showColorLabelSetting() })
                }
            }
        }
        // Delete is offered for every account, the one in use included, behind a confirmation.
        builder.addMenu(R.string.account_delete, TPIcons.accounts) {
            AlertDialog.Builder(tp)
                .setMessage(R.string.account_delete_confirm)
                .setPositiveButton(R.string.common_ok) { _, _ ->
                    DeleteAccountUseCase(account, tp, tp.lifecycleScope, tp.tabDataStore, accountRepository).start()
                }
                .setNegativeButton(R.string.common_cancel, null)
                .show()
        }
        builder.show()
    }

    override fun sendDebugLog(context: Context, subject: String, message: String) {
        DebugUtil.sendDebugLog(context, subject, message)
    }

    /**
     * Returns a new delegate on each call, configured by the interval and the per-file delay flag.
     */
    override fun getCacheFileDeleteDelegate(context: Context, deleteIntervalSec: Long, delayPerFile: Boolean): CacheFileDeleteDelegate =
        CacheFileDeleteDelegateImpl(context, deleteIntervalSec, delayPerFile)
}
