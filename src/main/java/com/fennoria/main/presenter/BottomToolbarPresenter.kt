/*
 * Sets up the main screen's bottom toolbar and routes its button presses. setupToolbar sizes and
 * styles the bar, then configures each entry of BottomToolbar.buttons by its function, by whether
 * the screen is home and by the edition type: it shows the button, hides it, or attaches
 * listeners. A tap or long press goes through a companion function into a private handler, and
 * that handler only fires an event on MainActivityViewModelImpl. The observers registered in
 * setObserversToViewModel do the real work: they usually offer the action to the current
 * BottomToolbarListener fragment first, then fall back to moving tabs or starting an activity.
 * Jump-to-tab buttons carry their BottomToolbarFunction as the event value and fall back to a tab
 * selection dialog.
 */
package com.fennoria.main.presenter

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.fennoria.FennoRia
import com.fennoria.auth_api.AccountProvider
import com.fennoria.config_api.BottomToolbarUtil
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.getTabId
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.BottomToolbar
import com.fennoria.domain.BottomToolbarButton
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.BottomToolbarJumpToButton
import com.fennoria.domain.DeckType
import com.fennoria.domain.EditionType
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.main.R
import com.fennoria.main.usecase.MediaOnlyModeUseCase
import com.fennoria.pf_timeline_fragment_api.BottomToolbarListener
import com.fennoria.pf_timeline_fragment_api.PagerFragment
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * tp serves as the LifecycleOwner for every observer, the coroutine scope, the root for all
 * findViewById lookups and the starter of activities, so it must be the activity that hosts the
 * toolbar views.
 */
class BottomToolbarPresenter(val tp: FennoRia) : KoinComponent {

    /**
     * Resolved from tp.viewModel on first use, so constructing the presenter does not read the
     * view model. The logger below, by contrast, is read from tp at construction time.
     */
    internal val viewModel: MainActivityViewModelImpl by lazy { tp.viewModel }
    private val logger: MyLogger = tp.logger
    /**
     * Koin's inject() delegate resolves the provider on first access. It supplies the main account
     * used to look up jump-to-tab targets.
     */
    private val accountProvider: AccountProvider by inject()

    /**
     * Each click handler below only fires the matching event on the view model. The observers set
     * up in setObserversToViewModel decide what actually happens, so changing a button's behaviour
     * means editing its observer, not its handler.
     */
    private fun onClickToolbarNewTweetButton() {
        viewModel.newTweetButtonClicked.call()
    }

    private fun onClickToolbarSearchButton() {
        viewModel.searchButtonClicked.call()
    }

    /**
     * Consumes the long press (returns true) only when the current page implements
     * BottomToolbarListener and the pane is one of the four search or trend types. In every other
     * case it returns false, leaving the long press unconsumed for the view's normal handling.
     */
    private fun onLongClickToolbarSearchButton() : Boolean {
        val fragment = tp.getCurrentFragmentAs(BottomToolbarListener::class.java)
        if (fragment != null) {
            when (viewModel.currentPaneType) {
                PaneType.MST_TREND,
                PaneType.MST_SEARCH,
                PaneType.TW_SEARCH,
                PaneType.TW_TREND -> {
                    viewModel.searchButtonLongClicked.call()
                    return true
                }
                else -> {}
            }
        }
        return false
    }

    private fun onClickToolbarHomeButton() {
        viewModel.homeButtonClicked.call()
    }

    /**
     * Always returns true so the long press is consumed and is not also treated as a tap. The
     * other long-click handlers in this class follow the same rule.
     */
    private fun onLongClickToolbarHomeButton(): Boolean {
        viewModel.homeButtonLongClicked.call()
        return true
    }

    private fun onClickToolbarReplyButton() {
        viewModel.replyButtonClicked.call()
    }

    private fun onClickToolbarNotificationButton() {
        viewModel.notificationButtonClicked.call()
    }

    private fun onClickToolbarListsButton() {
        viewModel.listsButtonClicked.call()
    }

    private fun onClickToolbarScrollToTopButton() {
        viewModel.scrollToTopButtonClicked.call()
    }

    private fun onLongClickToolbarScrollToTopButton(): Boolean {
        viewModel.scrollToTopButtonLongClicked.call()
        return true
    }

    private fun onClickToolbarScrollToBottomButton() {
        viewModel.scrollToBottomButtonClicked.call()
    }

    private fun onLongClickToolbarScrollToBottomButton(): Boolean {
        viewModel.scrollToBottomButtonLongClicked.call()
        return true
    }

    /**
     * Hands SCROLL_TO_BOTTOM straight to the current listener fragment. When the page has no such
     * fragment, nothing happens.
     */
    private fun scrollToBottom() {
        val fragment = tp.getCurrentFragmentAs(BottomToolbarListener::class.java)
        fragment?.onClickBottomToolbarButton(BottomToolbarFunction.SCROLL_TO_BOTTOM)
    }

    /**
     * The app bar toolbar is shown even when no listener fragment exists, so the header always
     * returns after a scroll-to-top request.
     */
    private fun scrollToTop() {
        val fragment = tp.getCurrentFragmentAs(BottomToolbarListener::class.java)
        fragment?.onClickBottomToolbarButton(BottomToolbarFunction.SCROLL_TO_TOP)
        tp.showAppBarLayoutToolbar(true)
    }

    private fun onClickToolbarReloadButton() {
        viewModel.reloadButtonClicked.call()
    }

    private fun onLongClickToolbarReloadButton(): Boolean {
        viewModel.reloadButtonLongClicked.call()
        return true
    }

    private fun onClickToolbarImageOnlyButton() {
        viewModel.imageOnlyButtonClicked.call()
    }

    private fun onClickToolbarTrendButton() {
        viewModel.trendButtonClicked.call()
    }

    private fun onLongClickToolbarTrendButton(): Boolean {
        viewModel.trendButtonLongClicked.call()
        return true
    }

    private fun onClickToolbarDMButton() {
        viewModel.dmButtonClicked.call()
    }

    /**
     * Registers one observer per toolbar event with tp as lifecycle owner, so the handlers follow
     * the activity's lifecycle. It is called at the end of setupToolbar, and each call adds a new
     * set of observers instead of replacing earlier ones.
     */
    private fun setObserversToViewModel() {
        // ボトムツールバー：ローディング中か否か (=読み込み中アイコン)
        viewModel.bottomToolbarLoadingStateUpdated.observe(tp, BottomToolbarLoadingStateEventObserver(fun(_: Any?) {
            // pf is null when the current page is not a PagerFragment. In that case
            // isCurrentJobRunning yields null, the when falls to its else branch and the reload
            // button gets the idle icon. Only a running job, giving true, selects the first icon
            // source.
            val pf = tp.getCurrentFragmentAs(PagerFragment::class.java)
            logger.dd("下部ツールバー更新: loading[${pf?.pagerFragmentViewModel?.isCurrentJobRunning()}]")

            setReloadButtonImageDrawable(
                when (pf?.pagerFragmentViewModel?.isCurrentJobRunning()) {
                    true -> g3.PauseIcon.PAUS
                    else -> g3.RefreshIcon.REFRESH
                }
            )
        }))

        // ボトムツールバー：新規ツイートボタンタップ
        viewModel.newTweetButtonClicked.observe(tp, BottomToolbarNewTweetEventObserver(fun(_: Any?) {
            if (viewModel.enableShowcaseView) {
                // ショーケース表示中はスキップ
                return
            }

            logger.ii("▼新規ツイートボタン押下")

            // The fragment gets the first chance: returning true for NEWTWEET means it handled the
            // press itself. Otherwise a new post is composed for the current PagerFragment, which
            // may be null, including when no listener fragment exists at all.
            val fragment = tp.getCurrentFragmentAs(BottomToolbarListener::class.java)
            if (fragment != null) {
                logger.dd("新規ツイート or 返信")
                if (fragment.onClickBottomToolbarButton(BottomToolbarFunction.NEWTWEET)) {
                    return
                }
                logger.dd("新規ツイート(1)")
            } else {
                logger.dd("新規ツイート(2)")
            }
            CreateNewTweetPresenter(tp).createNewTweet(tp.getCurrentFragmentAs(PagerFragment::class.java))
        }))

        // ボトムツールバー：検索ボタンタップ
        viewModel.searchButtonClicked.observe(tp, BottomToolbarSearchEventObserver(fun(_: Any?) {
            logger.ii("▼検索ボタン押下")
            // 現在のページ側でボタンタップ処理を行う。
            var isProcessed = false
            val fragment = tp.getCurrentFragmentAs(BottomToolbarListener::class.java)
            if (fragment != null) {
                isProcessed = fragment.onClickBottomToolbarButton(BottomToolbarFunction.SEARCH)
            }
            if (!isProcessed) {
                // デフォルトの処理として、検索ページに変更
                logger.dd("デフォルトの処理としてページャ変更")
                tp.mainUseCaseProvider.moveTabPresenter(tp).moveToSearchTabOrStartActivity(null)
            }
        }))

        // ボトムツールバー：検索ボタン長押し
        viewModel.searchButtonLongClicked.observe(tp, BottomToolbarSearchLongEventObserver(fun(_: Any?) {
            logger.ii("▼検索ボタン長押し")
            // The long press always opens the mainUseCaseProvider trend plugin here. The pane-type
            // filter that decides whether this event fires at all lives in
            // onLongClickToolbarSearchButton.
            tp.mainUseCaseProvider.showTwiccaTrendPlugin(tp)
        }))

        // ボトムツールバー：ホームボタンタップ
        viewModel.homeButtonClicked.observe(tp, BottomToolbarHomeEventObserver(fun(_: Any?) {
            logger.ii("▼ホームボタン押下")

            // デフォルトアカウントのホームタブを探す
            val curPageIndex = viewModel.currentPage.value!!
            val targetPageIndex = viewModel.deckValue.indexOfFirst {
                it.isDefaultAccountHomeTab()
            }
            if (targetPageIndex == -1) {
                logger.ii("ホームタブなし")
            } else if (targetPageIndex == curPageIndex) {
                logger.dd("既にホームタブなのでタブ一覧メニュー表示")
                viewModel.showSideMenuEvent.call()
            } else {
                logger.dd("ホームタブに移動")
                tp.lifecycleScope.launch {
                    // Launching in lifecycleScope means the move is dropped if the activity is
                    // destroyed first.
                    setCurrentPageAfterDelay(targetPageIndex)
                }
            }
        }))

        // ボトムツールバー：ホームボタン長押し（＝タブ一覧メニュー表示）
        viewModel.homeButtonLongClicked.observe(tp, BottomToolbarHomeLongEventObserver(fun(_: Any?) {
            logger.ii("▼ホームボタン長押し")
            viewModel.showSideMenuEvent.call()
        }))

        // ボトムツールバー：返信ボタンタップ
        viewModel.replyButtonClicked.observe(tp, Observer {
            logger.ii("▼返信ボタン押下")

            // Unlike search, the fallback to the reply tab runs only when a listener fragment
            // exists and declined REPLY. Without such a fragment the tap does nothing.
            val fragment = tp.getCurrentFragmentAs(BottomToolbarListener::class.java)
            if (fragment != null) {
                if (!fragment.onClickBottomToolbarButton(BottomToolbarFunction.REPLY)) {
                    // デフォルトの処理として、リプライページに変更
                    tp.mainUseCaseProvider.moveTabPresenter(tp).moveToReplyTabOrStartActivity()
                }
            }
        })

        // ボトムツールバー：通知ボタンタップ
        viewModel.notificationButtonClicked.observe(tp, BottomToolbarNotificationEventObserver(fun(_: Any?) {
            logger.ii("▼通知ボタン押下")

            // Same pattern as reply: the notification tab fallback needs a listener fragment that
            // returns false for MST_NOTIFICATION.
            val fragment = tp.getCurrentFragmentAs(BottomToolbarListener::class.java)
            if (fragment != null) {
                if (!fragment.onClickBottomToolbarButton(BottomToolbarFunction.MST_NOTIFICATION)) {
                    tp.mainUseCaseProvider.moveTabPresenter(tp).moveToNotificationTabOrStartActivity()
                }
            }
        }))

        // ボトムツールバー：リストボタンタップ
        viewModel.listsButtonClicked.observe(tp, BottomToolbarListsEventObserver(fun(_: Any?) {
            logger.ii("▼リストボタン押下")
            val intent: Intent
            // The current pane's account instance chooses between the TW and MST lists pane.
            // moveToTab returns true when it switched to an existing tab; otherwise a new main
            // activity is built on the matching lists deck.
            if (tp.viewModel.currentPaneAccountInstanceName.isTwitter()) {
                // Twitter
                if (tp.mainUseCaseProvider.moveTabPresenter(tp).moveToTab(PaneType.TW_LISTS, AccountIdWIN.DEFAULT)) {
                    return
                }
                intent = tp.activityProvider.createMainActivityIntent(tp, DeckType.MYLISTS, AccountId.DEFAULT)
            } else {
                // MST
                if (tp.mainUseCaseProvider.moveTabPresenter(tp).moveToTab(PaneType.MST_LISTS, AccountIdWIN.DEFAULT)) {
                    return
                }
                intent = tp.activityProvider.createMainActivityIntent(tp, DeckType.MST_MYLISTS, AccountId.DEFAULT)
            }
            // Reached only when moveToTab returned false in either branch. Both services share
            // this single startActivity call.
            tp.startActivity(intent)
        }))

        // ボトムツールバー：一番上へ移動ボタンタップ
        viewModel.scrollToTopButtonClicked.observe(tp, BottomToolbarScrollToTopEventObserver(fun(_: Any?) {
            logger.ii("▼一番上へ移動ボタン押下")
            scrollToTop()
        }))

        // ボトムツールバー：一番上へ移動ボタン長押し
        viewModel.scrollToTopButtonLongClicked.observe(tp, BottomToolbarScrollToTopLongEventObserver(fun(_: Any?) {
            // A long press on scroll-to-top scrolls to the bottom, and the scroll-to-bottom long
            // press below scrolls to the top. Each of the two buttons can therefore reach both
            // ends of the page.
            logger.ii("▼一番上へ移動ボタン長押し")
            scrollToBottom()
        }))

        // ボトムツールバー：一番下へ移動ボタンタップ
        viewModel.scrollToBottomButtonClicked.observe(tp, BottomToolbarScrollToBottomEventObserver(fun(_: Any?) {
            logger.ii("▼一番下へ移動ボタン押下")
            scrollToBottom()
        }))

        // ボトムツールバー：一番下へ移動ボタン長押し
        viewModel.scrollToBottomButtonLongClicked.observe(tp, Observer {
            logger.ii("▼一番下へ移動ボタン長押し")
            scrollToTop()
        })

        // ボトムツールバー：リロードボタンタップ
        viewModel.reloadButtonClicked.observe(tp, BottomToolbarReloadEventObserver(fun(_: Any?) {
            logger.ii("▼リロードボタン押下")
            val fragment = tp.getCurrentFragmentAs(BottomToolbarListener::class.java)
            // Reload is forwarded only to the listener fragment, with no fallback. Changes to the
            // reload icon arrive separately through bottomToolbarLoadingStateUpdated.
            fragment?.onClickBottomToolbarButton(BottomToolbarFunction.RELOAD)
        }))

        // ボトムツールバー：リロードボタン長押し
        viewModel.reloadButtonLongClicked.observe(tp, BottomToolbarReloadLongEventObserver(fun(_: Any?) {
            logger.ii("▼リロードボタン長押し")
            val fragment = tp.getCurrentFragmentAs(BottomToolbarListener::class.java)
            fragment?.onLongClickBottomToolbarButton(BottomToolbarFunction.RELOAD)
        }))

        // ボトムツールバー：画像のみボタンタップ
        viewModel.imageOnlyButtonClicked.observe(tp, BottomToolbarImageOnlyEventObserver(fun(_: Any?) {
            logger.ii("▼画像のみボタン押下")
            // A new MediaOnlyModeUseCase is created for each tap, so the on/off state of the mode
            // is not held by this presenter.
            MediaOnlyModeUseCase(tp).toggle()
        }))

        // ボトムツールバー：トレンドボタンタップ
        viewModel.trendButtonClicked.observe(tp, BottomToolbarTrendEventObserver(fun(_: Any?) {
            logger.ii("▼トレンドボタン押下")

            // For ServiceType.Twitter, a missing trend tab falls back to starting a main activity
            // on DeckType.TREND. For any other service only the MST trend tab move is tried, and
            // its result is ignored.
            if (viewModel.serviceType == ServiceType.Twitter) {
                // Twitter
                val pageMoved = tp.mainUseCaseProvider.moveTabPresenter(tp).moveToTab(PaneType.TW_TREND, AccountIdWIN.DEFAULT)
                if (!pageMoved) {
                    val intent = tp.activityProvider.createMainActivityIntent(tp, DeckType.TREND, AccountId.DEFAULT)
                    tp.startActivity(intent)
                }
            } else {
                // MST
                tp.mainUseCaseProvider.moveTabPresenter(tp).moveToTab(PaneType.MST_TREND, AccountIdWIN.DEFAULT)
            }
        }))

        // ボトムツールバー：トレンドボタン長押し
        viewModel.trendButtonLongClicked.observe(tp, BottomToolbarTrendLongEventObserver(fun(_: Any?) {
            logger.ii("▼トレンドボタン長押し")

            // For other services the long press does nothing, but onLongClickToolbarTrendButton
            // has already consumed it by returning true.
            if (viewModel.serviceType == ServiceType.Twitter) {
                tp.mainUseCaseProvider.showTwiccaTrendPlugin(tp)
            }
        }))

        // ボトムツールバー：DMボタンタップ
        viewModel.dmButtonClicked.observe(tp, BottomToolbarDmEventObserver(fun(_: Any?) {
            logger.ii("▼DMボタン押下")
            tp.mainUseCaseProvider.moveTabPresenter(tp).moveToDMTabOrStartActivity()
        }))

        // ボトムツールバー：任意のタブジャンプボタンタップ
        viewModel.jumpToOtherTabButtonClicked.observe(tp, BottomToolbarJumpToOtherTabEventObserver(fun(function: Any?) {
            // The event value is the function posted by onClickToolbarJumpToOtherTabButton, and
            // the cast throws if anything else is posted. Functions other than JUMP_TO_TAB1 to
            // JUMP_TO_TAB3 map to no button and are dropped.
            function as BottomToolbarFunction
            val button = getJumpToButton(function) ?: return

            val accountId = accountProvider.mainAccountId

            // The target comes from the button's stored tab id for the main account. Whenever
            // moveToOtherTab reports that it did not move, the selection dialog opens so the user
            // can pick a target.
            val jumpToTabId = button.getJumpToTabId(accountId)
            logger.ii("▼任意のタブジャンプボタン押下: button[${function.name}], accountId[${accountId}], tabId[${jumpToTabId}]")

            val moved = tp.mainUseCaseProvider.moveTabPresenter(tp).moveToOtherTab(jumpToTabId)
            if (moved) {
                // タブを移動した場合
                return
            }

            // 移動するタブが存在しない場合

            // タブ選択ダイアログを表示
            showJumpToTabSelectDialog(button, function)
        }))

        // ボトムツールバー：任意のタブジャンプボタン長押し
        viewModel.jumpToOtherTabButtonLongClicked.observe(tp, Observer { function ->
            logger.ii("▼任意のタブジャンプボタン長押し: ${function.name}")

            // The long press skips the saved target and always opens the dialog, so a target can
            // be changed even when it still exists.
            val button = getJumpToButton(function) ?: return@Observer

            // タブを選択ダイアログを表示
            showJumpToTabSelectDialog(button, function)
        })
    }

    /**
     * Every RELOAD entry in BottomToolbar.buttons gets the icon tinted with that entry's own
     * color. findViewById expects each entry's buttonId to exist in tp's layout.
     */
    private fun setReloadButtonImageDrawable(icon: g3.IconDrawableSource) {
        for (button in BottomToolbar.buttons) {
            when (button.function) {
                BottomToolbarFunction.RELOAD -> {
                    val imageBtn: ImageButton = tp.findViewById(button.buttonId)
                    imageBtn.setImageDrawable(
                        IconWithColor(icon, button.color).toDrawable(tp)
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * Picks one of three outcomes per button. skipDefaultButtonAction means the click and
     * long-click listeners were already set, or nothing is done. isButtonGone hides the layout.
     * The default sets only buttonClickListener, as a click listener. Checked case by case, the
     * default branch is reached only after a listener has been assigned.
     */
    private fun setupToolbarButton(
        button: BottomToolbarButton,
        isHome: Boolean,
        editionType: EditionType
    ) {
        val buttonLayout = tp.findViewById<View>(button.layoutId)
        val imageButton = tp.findViewById<ImageButton>(button.buttonId)
        // The background follows BottomToolbar.transparent, just as the overflow menu button's
        // does in setupToolbar.
        imageButton.setBackgroundResource(if (BottomToolbar.transparent) R.drawable.toolbar_button_bg_transparent else R.drawable.toolbar_button_bg)

        // 下部ツールバーボタンの表示可否のチェックとイベント処理の設定
        var skipDefaultButtonAction = false
        var isButtonGone = false
        var buttonClickListener: View.OnClickListener? = null
        when (button.function) {
            // Jump-to-tab buttons pass their own function to both listeners, so one listener pair
            // serves all three slots. Off the home screen these buttons are hidden.
            BottomToolbarFunction.JUMP_TO_TAB1,
            BottomToolbarFunction.JUMP_TO_TAB2,
            BottomToolbarFunction.JUMP_TO_TAB3 -> {
                if (isHome) {
                    skipDefaultButtonAction = true
                    val function = button.function
                    imageButton.setOnClickListener(BottomToolbarFunctionClickListener(this, function))
                    imageButton.setOnLongClickListener(BottomToolbarFunctionLongClickListener(this, function))
                } else {
                    isButtonGone = true
                }
            }

            BottomToolbarFunction.SCROLL_TO_TOP -> {
                skipDefaultButtonAction = true
                imageButton.setOnClickListener(BottomToolbarScrollToTopClickListener(this))
                imageButton.setOnLongClickListener(BottomToolbarScrollToTopLongClickListener(this))
            }

            BottomToolbarFunction.SCROLL_TO_BOTTOM -> {
                skipDefaultButtonAction = true
                imageButton.setOnClickListener(BottomToolbarScrollToBottomClickListener(this))
                imageButton.setOnLongClickListener(BottomToolbarScrollToBottomLongClickListener(this))
            }

            BottomToolbarFunction.HOME -> {
                if (isHome) {
                    skipDefaultButtonAction = true
                    imageButton.setOnClickListener(BottomToolbarHomeClickListener(this))
                    imageButton.setOnLongClickListener(BottomToolbarHomeLongClickListener(this))
                } else {
                    isButtonGone = true
                }
            }

            BottomToolbarFunction.REPLY -> {
                when (editionType) {
                    // Example: REPLY on EditionType.Full but not home sets isButtonGone, so the
                    // layout is hidden and setupToolbarImageDescription later returns early
                    // without setting an icon. Editions not listed leave the button as it is.
                    EditionType.ついぺんリサーチ, EditionType.ぞーぺん -> {
                        isButtonGone = true
                    }
                    EditionType.Full -> {
                        if (isHome) {
                            buttonClickListener = BottomToolbarReplyClickListener(this)
                        } else {
                            isButtonGone = true
                        }
                    }
                    else -> {
                        skipDefaultButtonAction = true
                    }
                }
            }

            BottomToolbarFunction.MST_NOTIFICATION -> {
                when (editionType) {
                    EditionType.ついぺんリサーチ, EditionType.Full -> {
                        isButtonGone = true
                    }
                    EditionType.ぞーぺん -> {
                        if (isHome) {
                            // This is the only branch that forces a layout visible. It runs before
                            // setupToolbarImageDescription, which skips layouts that are not
                            // VISIBLE, so the icon does get set.
                            buttonLayout.visibility = View.VISIBLE
                            buttonClickListener = BottomToolbarNotificationClickListener(this)
                        } else {
                            isButtonGone = true
                        }
                    }
                    else -> {
                        skipDefaultButtonAction = true
                    }
                }
            }

            BottomToolbarFunction.NEWTWEET -> {
                buttonClickListener = BottomToolbarNewTweetClickListener(this)
            }

            // The search button is shown on the home screen or when the activity was opened on a
            // search deck.
            BottomToolbarFunction.SEARCH -> if (isHome || viewModel.intentData.deckType == DeckType.SEARCH) {
                // ホームタブか検索画面の時だけ検索ボタン表示
                skipDefaultButtonAction = true
                imageButton.setOnClickListener(BottomToolbarSearchClickListener(this))
                imageButton.setOnLongClickListener(BottomToolbarSearchLongClickListener(this))
            } else {
                isButtonGone = true
            }

            BottomToolbarFunction.LISTS -> if (isHome) {
                // ホームタブの時だけリストボタン表示
                buttonClickListener = BottomToolbarListsClickListener(this)
            } else {
                isButtonGone = true
            }

            BottomToolbarFunction.RELOAD -> {
                // 常に表示
                skipDefaultButtonAction = true
                imageButton.setOnClickListener(BottomToolbarReloadClickListener(this))
                imageButton.setOnLongClickListener(BottomToolbarReloadLongClickListener(this))
            }

            BottomToolbarFunction.NONE -> {
                isButtonGone = true
            }

            BottomToolbarFunction.IMAGE_ONLY -> if (editionType.isぞーぺん) {
                // ぞーぺんはメディア絞り込み機能なし
                isButtonGone = true
            } else {
                buttonClickListener = BottomToolbarImageOnlyClickListener(this)
            }

            BottomToolbarFunction.TREND -> {
                if (isHome) {
                    // ホームタブの時だけトレンドボタン表示
                    skipDefaultButtonAction = true
                    imageButton.setOnClickListener(BottomToolbarTrendClickListener(this))
                    imageButton.setOnLongClickListener(BottomToolbarTrendLongClickListener(this))
                } else {
                    isButtonGone = true
                }
            }

            BottomToolbarFunction.DM -> {
                when (editionType) {
                    EditionType.ついぺんリサーチ, EditionType.ぞーぺん -> {
                        isButtonGone = true
                    }
                    EditionType.Full -> {
                        if (isHome) {
                            buttonClickListener = BottomToolbarDmClickListener(this)
                        } else {
                            isButtonGone = true
                        }
                    }
                    else -> {
                        skipDefaultButtonAction = true
                    }
                }
            }

            else -> {
                // Functions not handled above leave both the button and its layout unchanged.
                skipDefaultButtonAction = true
            }
        }

        when {
            // skipDefaultButtonAction is tested first, but no branch above sets both flags, so the
            // order does not change any result.
            skipDefaultButtonAction -> {
                // 処理済み
            }

            isButtonGone -> {
                buttonLayout.visibility = View.GONE
            }

            else -> {
                // Buttons set up through this default path get a tap listener only and no
                // long-click listener.
                imageButton.setOnClickListener(buttonClickListener)
            }
        }

        // 共通処理（レイアウト上の各種設定）
        setupToolbarImageDescription(
            buttonLayout,
            imageButton,
            button.function,
            button.color,
            button.subIconId
        )
    }

    /**
     * Re-runs the new-post icon logic, which reads the current page. Calling it after the page
     * changes swaps between the DM icon and the default one. A hidden new-post layout is left
     * untouched.
     */
    fun setNewTweetButtonImage() {
        for (entry in BottomToolbar.buttons) {
            when (entry.function) {
                BottomToolbarFunction.NEWTWEET -> {
                    val imageBtn = tp.findViewById<ImageButton>(entry.buttonId)
                    val layout = tp.findViewById<View>(entry.layoutId)
                    setupToolbarImageDescription(
                        layout,
                        imageBtn,
                        entry.function,
                        entry.color,
                        entry.subIconId
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * Must run after the bottom toolbar views exist, and it ends by registering the view-model
     * observers. The NEWTWEET setup reads currentPage with !!, so that value must already be set
     * when this runs.
     */
    fun setupToolbar() {
        val binding = tp.binding

        val lp = binding.bottomToolbarLayout.toolbarLinearLayout.layoutParams
                ?: throw NullPointerException("null cannot be cast to non-null type android.view.ViewGroup.LayoutParams")
        // BottomToolbar.height is in dp. dipToPixel converts it for the screen density, and the
        // params are assigned back below so the layout picks up the new height.
        lp.height = TkUtil.dipToPixel(tp, BottomToolbar.height)

        if (BottomToolbar.transparent) {
            tp.binding.pager.setPadding(0, 0, 0, 0)
            tp.binding.myListDivider.visibility = View.GONE
        } else {
            tp.binding.pager.setPadding(0, 0, 0, 0)
            tp.binding.myListDivider.visibility = View.VISIBLE
        }
        binding.bottomToolbarLayout.toolbarLinearLayout.layoutParams = lp

        // A transparent bar keeps whatever background the wrapper already has; only an opaque bar
        // gets the theme's default background color.
        if (!BottomToolbar.transparent) {
            binding.bottomToolbarWrapper.setBackgroundColor(Theme.currentTheme.defaultBackgroundColor.value)
        }

        // 縦「…」ボタン処理
        binding.bottomToolbarLayout.menuButton.let { button ->
            button.setImageResource(
                if (Theme.currentTheme.isLightTheme) R.drawable.ic_menu_moreoverflow_normal_holo_light
                else R.drawable.ic_menu_moreoverflow_normal_holo_dark
            )
            // The overflow button's icon follows the light or dark theme. Its tap goes through
            // onMenuButtonClick.
            button.setOnClickListener(BottomToolbarMenuButtonClickListener(this))
            button.setBackgroundResource(if (BottomToolbar.transparent) R.drawable.toolbar_button_bg_transparent else R.drawable.toolbar_button_bg)
        }

        // isHome and editionType are read once and shared by every button's setup.
        val isHome = viewModel.isHome()
        val editionType: EditionType = viewModel.editionType
        for (button in BottomToolbar.buttons) {
            setupToolbarButton(button, isHome, editionType)
        }
        setObserversToViewModel()
    }

    /**
     * postValue delivers on the main thread later. If two values are posted before delivery,
     * LiveData keeps only the latest one.
     */
    private fun onClickToolbarJumpToOtherTabButton(function: BottomToolbarFunction) {
        viewModel.jumpToOtherTabButtonClicked.postValue(function)
    }

    private fun onLongClickToolbarJumpToOtherTabButton(function: BottomToolbarFunction): Boolean {
        // Like the other long-click handlers, this always returns true to consume the press.
        viewModel.jumpToOtherTabButtonLongClicked.postValue(function)
        return true
    }

    /**
     * Sets the icon and accessibility description for one button. It returns at once for a layout
     * that is not VISIBLE, so buttons hidden by setupToolbarButton get no icon.
     */
    fun setupToolbarImageDescription(
        layout: View,
        imageBtn: ImageButton,
        function: BottomToolbarFunction,
        color: TPColor,
        subIconId: Int
    ) {
        if (layout.visibility != View.VISIBLE) {
            return
        }
        when (function) {
            BottomToolbarFunction.NEWTWEET -> {
                var index = viewModel.currentPage.value!!
                logger.dd("index:$index")
                // This is an index < tabCount check written as tabCount >= index + 1. Example:
                // with tabCount 3, index 2 passes, while index 3 fails and the default icon is
                // used.
                if (index >= 0 && viewModel.tabCount >= index + 1) {
                    logger.dd("paneType:" + viewModel.paneInfo(index).type)
                    when (viewModel.paneInfo(index).type) {
                        // On the three DM pane types, the new-post button shows the DM icon and
                        // the menu_reply description instead of its default look.
                        PaneType.TW_DM_EVENT,
                        PaneType.TW_DM_EVENT_THREAD,
                        PaneType.TW_DM_EVENT_THREAD_LIST -> {
                            imageBtn.setImageDrawable(TPIcons.dm.withColor(color).toDrawable(tp))
                            imageBtn.contentDescription = tp.getString(R.string.menu_reply)
                        }

                        else -> {
                            BottomToolbarUtil.setButtonImage(tp, function, imageBtn, color)
                            BottomToolbarUtil.setButtonDescription(tp, function, imageBtn)
                        }
                    }
                } else {
                    BottomToolbarUtil.setButtonImage(tp, function, imageBtn, color)
                    BottomToolbarUtil.setButtonDescription(tp, function, imageBtn)
                }
            }

            BottomToolbarFunction.HOME,
            BottomToolbarFunction.SEARCH,
            BottomToolbarFunction.REPLY,
            BottomToolbarFunction.MST_NOTIFICATION,
            BottomToolbarFunction.LISTS,
            BottomToolbarFunction.SCROLL_TO_TOP,
            BottomToolbarFunction.SCROLL_TO_BOTTOM,
            BottomToolbarFunction.RELOAD,
            BottomToolbarFunction.IMAGE_ONLY,
            BottomToolbarFunction.TREND,
            BottomToolbarFunction.DM -> {
                BottomToolbarUtil.setButtonImage(tp, function, imageBtn, color)
                BottomToolbarUtil.setButtonDescription(tp, function, imageBtn)
            }

            // The jump function's own icon goes on the separate ImageView named by subIconId,
            // which is made visible here. The target tab's icon, tinted with its color or
            // DEFAULT_TAB_ICON_COLOR, is handed to setSubIcon with the button. With no resolvable
            // target, setSubIcon receives null and the function's default description is used.
            BottomToolbarFunction.JUMP_TO_TAB1,
            BottomToolbarFunction.JUMP_TO_TAB2,
            BottomToolbarFunction.JUMP_TO_TAB3 -> {
                // サブアイコン用のImageViewを表示してサイズを設定する
                val dummyIconImageView = tp.findViewById<ImageView>(subIconId)
                dummyIconImageView.visibility = View.VISIBLE
                BottomToolbarUtil.setSubIconSize(tp, dummyIconImageView)

                // アイコン設定
                BottomToolbarUtil.setButtonImage(tp, function, dummyIconImageView, color)

                // タブ情報を取得
                val subIconPaneInfo = getJumpTargetPaneInfo(function)

                // サブアイコン設定
                val subIcon = if (subIconPaneInfo != null) {
                    // sub icon
                    IconWithColor(
                        subIconPaneInfo.iconId,
                        subIconPaneInfo.getColorOrDefaultIconColor(TPColor.DEFAULT_TAB_ICON_COLOR)
                    ).toDrawable(tp)
                } else {
                    null
                }
                BottomToolbarUtil.setSubIcon(tp, imageBtn, subIcon)

                if (subIconPaneInfo != null) {
                    // 説明
                    imageBtn.contentDescription = subIconPaneInfo.getDefaultPageTitle(tp)
                } else {
                    BottomToolbarUtil.setButtonDescription(tp, function, imageBtn)
                }
            }

            else -> {}
        }
    }

    /**
     * Lists every deck tab that has a tab id for the main account; tabs whose getTabId is null are
     * skipped. The saved target is marked with an orange left label. Choosing an entry records it
     * through JumpToTabSelectItem before moving to that tab.
     */
    private fun showJumpToTabSelectDialog(
        button: BottomToolbarJumpToButton,
        function: BottomToolbarFunction
    ) {
        val dialog = tp.createIconAlertDialogBuilderFromIconProvider()
        dialog.setTitle(R.string.select_jump_destination_tab)

        val accountId = accountProvider.mainAccountIdWIN

        val jumpToTabId = button.getJumpToTabId(accountId.accountId)

        val count = viewModel.tabCount
        for (i in 0 until count) {
            val paneInfo = viewModel.paneInfo(i)
            val tabId = paneInfo.getTabId(accountId, tp.tabDataStore)
                ?: continue

            val item = dialog.addMenu(
                paneInfo.getDefaultPageTitle(tp),
                paneInfo.iconId,
                paneInfo.getColorOrDefaultIconColor(TPColor.DEFAULT_TAB_ICON_COLOR)
            ) {
                // 選択したタブをジャンプ先として記録(保存)し、ボタン表示を更新してから移動する
                JumpToTabSelectItem(button, accountId, tabId, this, function).invoke()
                tp.mainUseCaseProvider.moveTabPresenter(tp).moveToOtherTab(tabId)
            }

            if (tabId == jumpToTabId) {
                item.setLeftLabelColor(TPColor.COLOR_ORANGE)
            }
        }
        dialog.show()
    }

    /**
     * Returns null when function is not a jump function, when no target tab id is stored for the
     * main account, or when no pane in the deck has that id. Otherwise it returns the first
     * matching pane.
     */
    private fun getJumpTargetPaneInfo(function: BottomToolbarFunction): PaneInfo? {
        val button = getJumpToButton(function) ?: return null
        val account = accountProvider.mainAccountIdWIN
        val tabId = button.getJumpToTabId(account.accountId)
            ?: return null

        // ジャンプ先に合わせたサブアイコンの設定
        logger.dd("ジャンプ先に合わせたサブアイコンの設定 accountId[$account], tabId[$tabId]")
        return viewModel.deckValue.firstOrNull {
            it.getTabId(account, tp.tabDataStore) == tabId
        }
    }

    /**
     * Only the three jump functions map to a button configuration. Any other value, including
     * null, gives null, and callers treat that as "not a jump button".
     */
    private fun getJumpToButton(function: BottomToolbarFunction?): BottomToolbarJumpToButton? {
        return when (function) {
            BottomToolbarFunction.JUMP_TO_TAB1 -> BottomToolbar.jumpToButton1
            BottomToolbarFunction.JUMP_TO_TAB2 -> BottomToolbar.jumpToButton2
            BottomToolbarFunction.JUMP_TO_TAB3 -> BottomToolbar.jumpToButton3
            else -> null
        }
    }

    /**
     * The listeners and observers of the toolbar (BottomToolbarMenuButtonClickListener.. and the others
     * beside this file) call these.
     */
    companion object {
        @JvmStatic fun onSearchClick(p: BottomToolbarPresenter, v: View) = p.onClickToolbarSearchButton()
        @JvmStatic fun onHomeClick(p: BottomToolbarPresenter, v: View) = p.onClickToolbarHomeButton()
        @JvmStatic fun onReplyClick(p: BottomToolbarPresenter, v: View) = p.onClickToolbarReplyButton()
        @JvmStatic fun onNotificationClick(p: BottomToolbarPresenter, v: View) = p.onClickToolbarNotificationButton()
        @JvmStatic fun onListsClick(p: BottomToolbarPresenter, v: View) = p.onClickToolbarListsButton()
        @JvmStatic fun onReloadClick(p: BottomToolbarPresenter, v: View) = p.onClickToolbarReloadButton()
        @JvmStatic fun onScrollToTopClick(p: BottomToolbarPresenter, v: View) = p.onClickToolbarScrollToTopButton()
        @JvmStatic fun onNewTweetClick(p: BottomToolbarPresenter, v: View) = p.onClickToolbarNewTweetButton()
        @JvmStatic fun onImageOnlyClick(p: BottomToolbarPresenter, v: View) = p.onClickToolbarImageOnlyButton()
        @JvmStatic fun onTrendClick(p: BottomToolbarPresenter, v: View) = p.onClickToolbarTrendButton()
        @JvmStatic fun onDmClick(p: BottomToolbarPresenter, v: View) = p.onClickToolbarDMButton()
        @JvmStatic fun onScrollToBottomClick(p: BottomToolbarPresenter, v: View) = p.onClickToolbarScrollToBottomButton()
        @JvmStatic fun onSearchLongClick(p: BottomToolbarPresenter, v: View) = p.onLongClickToolbarSearchButton()
        @JvmStatic fun onHomeLongClick(p: BottomToolbarPresenter, v: View) = p.onLongClickToolbarHomeButton()
        @JvmStatic fun onScrollToBottomLongClick(p: BottomToolbarPresenter, v: View) = p.onLongClickToolbarScrollToBottomButton()
        @JvmStatic fun onReloadLongClick(p: BottomToolbarPresenter, v: View) = p.onLongClickToolbarReloadButton()
        @JvmStatic fun onScrollToTopLongClick(p: BottomToolbarPresenter, v: View) = p.onLongClickToolbarScrollToTopButton()
        @JvmStatic fun onTrendLongClick(p: BottomToolbarPresenter, v: View) = p.onLongClickToolbarTrendButton()
        @JvmStatic fun onJumpToOtherTabFunctionClick(p: BottomToolbarPresenter, f: BottomToolbarFunction, v: View) = p.onClickToolbarJumpToOtherTabButton(f)
        @JvmStatic fun onJumpToOtherTabFunctionLongClick(p: BottomToolbarPresenter, f: BottomToolbarFunction, v: View) = p.onLongClickToolbarJumpToOtherTabButton(f)
        /**
         * Each forward function only invokes event with value and returns its result, with no
         * checks of its own.
         */
        @JvmStatic fun forwardSearchLongEvent(event: Function1<Any?, Unit>, value: Any?) = event(value)
        @JvmStatic fun forwardNotificationEvent(event: Function1<Any?, Unit>, value: Any?) = event(value)
        @JvmStatic fun forwardListsEvent(event: Function1<Any?, Unit>, value: Any?) = event(value)
        @JvmStatic fun forwardScrollToTopEvent(event: Function1<Any?, Unit>, value: Any?) = event(value)
        @JvmStatic fun forwardScrollToTopLongEvent(event: Function1<Any?, Unit>, value: Any?) = event(value)
        @JvmStatic fun forwardScrollToBottomEvent(event: Function1<Any?, Unit>, value: Any?) = event(value)
        @JvmStatic fun forwardReloadEvent(event: Function1<Any?, Unit>, value: Any?) = event(value)
        @JvmStatic fun forwardLoadingStateEvent(event: Function1<Any?, Unit>, value: Any?) = event(value)
        @JvmStatic fun forwardHomeLongEvent(event: Function1<Any?, Unit>, value: Any?) = event(value)
        @JvmStatic fun forwardNewTweetEvent(event: Function1<Any?, Unit>, value: Any?) = event(value)
        @JvmStatic fun forwardImageOnlyEvent(event: Function1<Any?, Unit>, value: Any?) = event(value)
        @JvmStatic fun forwardTrendEvent(event: Function1<Any?, Unit>, value: Any?) = event(value)
        @JvmStatic fun forwardTrendLongEvent(event: Function1<Any?, Unit>, value: Any?) = event(value)
        @JvmStatic fun forwardDmEvent(event: Function1<Any?, Unit>, value: Any?) = event(value)
        @JvmStatic fun forwardJumpToOtherTabEvent(event: Function1<Any?, Unit>, value: Any?) = event(value)
        @JvmStatic fun forwardHomeEvent(event: Function1<Any?, Unit>, value: Any?) = event(value)
        @JvmStatic fun forwardReloadLongEvent(event: Function1<Any?, Unit>, value: Any?) = event(value)
        @JvmStatic fun forwardSearchEvent(event: Function1<Any?, Unit>, value: Any?) = event(value)

        /**
         * Taps are ignored while the showcase view is enabled. Otherwise the main options menu
         * opens, anchored at the tapped view v.
         */
        @JvmStatic
        fun onMenuButtonClick(self: BottomToolbarPresenter, v: View) {
            if (self.viewModel.enableShowcaseView) {
                return
            }
            ShowMainOptionMenuPresenter(self.tp).show(v)
        }
    }
}
