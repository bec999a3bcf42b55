/*
 * Builds the custom action bar: a title view with tap and long-press actions, and an account
 * spinner for viewing the current deck through another account.
 * setupActionBarIconAndAccountsSpinner inflates the layout, decides whether the spinner appears,
 * and installs the view and theme colors on the support action bar. setupSpinner fills the spinner
 * and handles selections according to the deck type. Its listener state skips the spinner's first
 * callback and the callbacks caused by programmatic resets, so the spinner returns to the account
 * it started on. A switch to a Mastodon account looks up the viewed user on that account's
 * instance in a coroutine before opening their timeline.
 */
package com.fennoria.main.presenter

import android.annotation.SuppressLint
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.lifecycle.lifecycleScope
import com.fennoria.FennoRia
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.core.presenter.MstUserLookupDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.DeckType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TPAccount
import com.fennoria.domain.Theme
import com.fennoria.domain.toScreenNameWIN
import com.fennoria.main.R
import com.fennoria.main.util.TPUtil
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.orMainAccountIdWIN
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch

class SetupToolbarPresenter(private val tp: FennoRia) {
    private val logger: MyLogger = tp.logger

    @SuppressLint("InflateParams")
    fun setupActionBarIconAndAccountsSpinner() {
        val lp = ActionBar.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // The view is inflated with no parent, hence the InflateParams suppression; its layout
        // params are supplied later at setCustomView.
        val customActionBarView = LayoutInflater.from(tp)
            .inflate(R.layout.actionbar_custom_item_main_activity, null) as LinearLayout
        val alternativeTitleTextView = customActionBarView.findViewById(R.id.alternativeTitle) as TextView

        // 長押しでテーマ選択画面へジャンプ
        // タップしたときにタイトルが省略されているかもしれないので表示する
        alternativeTitleTextView.setOnClickListener(SetupToolbarTextClickListener(alternativeTitleTextView, this))
        alternativeTitleTextView.setOnLongClickListener(SetupToolbarLongClickListener(this))

        // アカウントリスト
        val accountList = tp.accountRepository.getAccounts()
        val mAccountsSpinner = customActionBarView.findViewById(R.id.accounts_spinner) as Spinner
        // ホーム、ユーザータイムライン以外ではスピナーは使用しない
        when (tp.viewModel.intentData.deckType) {
            DeckType.HOME,
            DeckType.USERTIMELINE,
            DeckType.MST_USERTIMELINE,
            -> {
                // アカウントが一つのときは表示しない
                if (TPConfig.showAccountOnTitle.value && accountList.size >= 2) {
                    setupSpinner(mAccountsSpinner, accountList)
                    tp.mShowAccountsListOnActionBar = true
                    mAccountsSpinner.visibility = View.VISIBLE
                } else {
                    mAccountsSpinner.visibility = View.GONE
                }
            }
            else -> {
                // 他ではスピナーは使わない
                mAccountsSpinner.visibility = View.GONE
            }
        }

        val actionBar = tp.supportActionBar
        // Without a support action bar, the view is built and its listeners are set, but it is
        // never shown.
        if (actionBar != null) {
            actionBar.setCustomView(customActionBarView, lp)
            actionBar.setDisplayShowCustomEnabled(true)
            // ActionBar の背景色を変更する
            actionBar.setBackgroundDrawable(ColorDrawable(Theme.currentTheme.actionBarColor.value))
            // ActionBar の Elevation を設定
            actionBar.elevation = tp.resources.getDimensionPixelSize(R.dimen.elevation).toFloat()
        }
    }

    /**
     * アカウント選択スピナーを設定する
     */
    private fun setupSpinner(spinner: Spinner, accounts: List<TPAccount>) {
        // アカウントリストの作成
        val accountNames = ArrayList<String>()
        // Names are added in account order, so a spinner position indexes accounts directly.
        // Twitter accounts show their plain screen name and others show screenNameWIN, each with
        // an @ prefix.
        accounts.forEach { account ->
            accountNames.add("@" + if (account.instanceName.isTwitter()) {
                account.screenName
            } else {
                account.screenNameWIN
            })
        }

        val adapter = ArrayAdapter(tp, R.layout.my_simple_spinner_dropdown_item, accountNames)
        spinner.adapter = adapter

        // 選択イベントの登録
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            // The position recorded when the listener was last armed. Later selections are
            // compared to it, and the spinner is reset to it.
            private var mInitialPosition = 0
            // True until the first onItemSelected, which reports the starting selection rather
            // than a user choice. It is set again before a programmatic reset, so that reset's
            // callback is absorbed and records the same initial position.
            private var mInitializingSpinners: Boolean = true

            override fun onItemSelected(
                parent: AdapterView<*>, view: View?,
                position: Int, id: Long
            ) {
                if (mInitializingSpinners) {
                    logger.d("AccountSpinner.onItemSelected: skip by initializing [$position]")
                    mInitializingSpinners = false
                    mInitialPosition = position
                    return
                }

                logger.d("AccountSpinner.onItemSelected: initial[$mInitialPosition] => [$position]")
                // Trace: starting at 0, the user picks 2 on a home deck, so account 2 is posted to
                // changeAccountAndReboot and the toast shows. Picking 0 again is dropped by the
                // equality check below.
                if (position in accounts.indices) {
                    val account = accounts[position]
                    if (mInitialPosition == position) {
                        // 初期表示時の自動反応などで同じアカウントに対するイベントは無視する
                        logger.ii("現在と同じアカウントなので処理不要")
                        return
                    }

                    when (tp.viewModel.intentData.deckType) {
                        DeckType.HOME -> {
                            logger.ii("アカウント変更[" + account.accountIdWIN + "]")
                            tp.viewModel.changeAccountAndReboot.value = account
                        }
                        DeckType.MST_USERTIMELINE -> {
                            if (account.instanceName.isTwitter()) {
                                // Twitterの場合はそのまま
                                spinner.setSelection(mInitialPosition)
                                return
                            } else {
                                // Mastodonの場合は対応するアカウントIDで該当ユーザーを表示させる
                                switchToAnotherAccountAndShowMastodonUserTimeline(account)

                                // 余計な混乱を避けるため初期選択位置に戻しておく
                                mInitializingSpinners = true
                                spinner.setSelection(mInitialPosition)
                            }
                        }
                        DeckType.USERTIMELINE -> {
                            // Mastodon ではアカウント変更しない
                            if (account.instanceName.isMastodon()) {
                                spinner.setSelection(mInitialPosition)
                                return
                            } else {
                                // Passes the chosen account's id and the intent's target, wrapped
                                // as a ScreenName when present, to TPUtil.showUser.
                                TPUtil.showUser(
                                    tp,
                                    account.accountId,
                                    tp.viewModel.intentData.targetData?.let { ScreenName(it) },
                                    true
                                )

                                // 初期選択位置に戻しておく
                                mInitializingSpinners = true
                                spinner.setSelection(mInitialPosition)
                            }
                        }
                        else -> {
                            // ホーム以外ではアカウント変更しない
                        }
                    }

                    // 選択結果をトーストで表示する
                    Toast.makeText(
                        tp,
                        tp.getString(R.string.changing_account_to, account.screenNameWIN.stripTwitterInstance),
                        Toast.LENGTH_SHORT
                    ).show()

                } else {
                    logger.e("AccountSpinner.onItemSelected: invalid index [$position]")
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {
                // Nothing
            }
        }

        // 現在のアカウントIDに一致するアカウント番号を調べて設定しておく
        var currentPaneAccountIdWIN = AccountIdWIN.DEFAULT
        // User timeline decks start from the intent's account, and other decks start from
        // AccountIdWIN.DEFAULT; both go through orMainAccountIdWIN.
        when (tp.viewModel.intentData.deckType) {
            DeckType.USERTIMELINE,
            DeckType.MST_USERTIMELINE,
            -> {
                // いくつかのデッキではアカウント対応させる
                currentPaneAccountIdWIN = tp.viewModel.intentData.accountIdWINFromIntent.orMainAccountIdWIN()
                logger.dd("current pane account[$currentPaneAccountIdWIN]")
            }
            else -> {
                // 初期表示時のアカウント
                currentPaneAccountIdWIN = currentPaneAccountIdWIN.orMainAccountIdWIN()
            }
        }
        logger.dd("initial account[$currentPaneAccountIdWIN]")
        val max = accounts.size
        // The first account with a matching id is selected. If none matches, no selection is made,
        // and the spinner's own starting position is what the first callback records as initial.
        for (i in 0 until max) {
            if (accounts[i].accountIdWIN == currentPaneAccountIdWIN) {
                spinner.setSelection(i)
                logger.dd("initial account select to [$i] [$currentPaneAccountIdWIN]")
                break
            }
        }
    }

    private fun switchToAnotherAccountAndShowMastodonUserTimeline(account: TPAccount) {
        val intentData = tp.viewModel.intentData
        val currentAccountIdWIN = intentData.accountIdWINFromIntent.orMainAccountIdWIN()
        val currentUserId = intentData.targetUserId
        val currentTargetUserScreenNameWIN = intentData.targetUserScreenNameWIN
        logger.ii("現在のタブのユーザー[$currentAccountIdWIN]")
        logger.ii("現在見ているユーザー[$currentUserId][$currentTargetUserScreenNameWIN]")

        // Without the viewed user's screen name there is nothing to look up, so a message is shown
        // for the chosen account and no switch happens.
        if (currentTargetUserScreenNameWIN == null) {
            tp.showSnackbarOrToast(account.accountIdWIN, "target user not found")
            return
        }

        logger.ii("切替先のタブのユーザー[$account")
        // The lookup runs in the activity's lifecycle scope, so it is cancelled with the activity.
        // It may complete after the caller has reset the spinner and shown its toast. If no user
        // is found on the other instance, nothing is opened.
        tp.lifecycleScope.launch {
            val user = MstUserLookupDelegate(logger, tp).findUserOnOtherInstance(
                currentTargetUserScreenNameWIN.toAcct,
                account.accountIdWIN
            ) ?: return@launch

            // The user is shown under the chosen account, with a screen name qualified by that
            // account's instance.
            LaunchMstMainActivityPresenter(tp, account.accountIdWIN)
                .showUserTimeline(user.id, user.toScreenNameWIN(account.accountIdWIN.instanceName), true)
        }
    }

    /**
     * The title's listeners (SetupToolbarTextClickListener, SetupToolbarLongClickListener) call these.
     */
    companion object {
        @JvmStatic
        fun onAlternativeTitleClick(textView: TextView, presenter: SetupToolbarPresenter, v: View) {
            Toast.makeText(presenter.tp, textView.text, Toast.LENGTH_LONG).show()
        }

        @JvmStatic
        fun onAlternativeTitleLongClick(presenter: SetupToolbarPresenter, v: View): Boolean {
            presenter.tp.mainUseCaseProvider.showThemeSelectMenu(presenter.tp)
            // Returning true consumes the long press, so the click action does not also fire.
            return true
        }
    }
}
