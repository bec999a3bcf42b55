/*
 * Routes the main activity's key-down, long-press and key-up events for the back, volume, menu,
 * delete and Shift+slash keys. Back handling spans all three callbacks through mBackKeyDown.
 * Key-down starts tracking and sets the flag, and a long press opens the side menu and clears it.
 * Key-up acts only while the flag is still set, closing the drawer, moving to the startup or home
 * tab, or finishing. Volume keys read their function code from TPConfig on both down and up:
 * scroll and tab codes act on down, account switching acts on up, and the other side only consumes
 * the event.
 */
package com.fennoria.main.presenter

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import com.fennoria.FennoRia
import com.fennoria.core.C
import com.fennoria.main.R
import com.fennoria.pf_timeline_fragment_api.PagerFragment
import com.fennoria.pf_timeline_fragment_api.TimelineFragmentInterface
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger

/**
 * [FennoRia]のキーイベント処理のうち、キーの種類別の処理を振り分けるクラス
 */
class MainActivityKeyDispatcher constructor(private val logger: MyLogger) {

    /**
     * Set by the first back key-down and cleared by a long press or by the key-up that acts on it,
     * so each tracked press triggers at most one back action.
     */
    private var mBackKeyDown = false

    private fun doFinishByBackButton(pane: FennoRia) {
        pane.finish()
    }

    private fun doNextTab(pane: FennoRia) {
        val n = pane.viewModel.currentPage.value!!.toInt()
        val tabSize = pane.viewModel.tabCount
        var target = n + 1
        // Wraps forward: with 5 tabs, page 4 moves to page 0.
        if (target >= tabSize) {
            target = 0
        }
        pane.viewModel.currentPage.value = target
    }

    private fun doPrevTab(pane: FennoRia) {
        val n = pane.viewModel.currentPage.value!!.toInt()
        val tabSize = pane.viewModel.tabCount
        var target = n - 1
        // Wraps backward: with 5 tabs, page 0 moves to page 4.
        if (target < 0) {
            target = tabSize - 1
        }
        pane.viewModel.currentPage.value = target
    }

    private fun doScrollDown(pane: FennoRia) {
        // Only the assignment matters here; when the current fragment is not a timeline, the
        // safe-call chain stops and nothing is set.
        pane.getCurrentFragmentAs(TimelineFragmentInterface::class.java)?.viewModel?.doScrollDown?.value = null
    }

    private fun doScrollUp(pane: FennoRia) {
        pane.getCurrentFragmentAs(TimelineFragmentInterface::class.java)?.viewModel?.doScrollUp?.value = null
    }

    /**
     * キーが押されたとき
     *
     * @param keyCode キーコード
     * @param event キーイベント
     * @return true イベントを消費した、false 消費しなかった
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent, tp: FennoRia): Boolean {
        logger.dd("keyCode[$keyCode]")

        // バックキーの長押しチェック(先にキーの状態をメモリ上で管理)
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val repeat = event.repeatCount
            logger.d("onKeyDown: BACK, BackKeyDown[$mBackKeyDown], repeat[$repeat]")

            // On Android, calling startTracking on the first down (repeat count 0) is what allows
            // onKeyLongPress to be delivered later. Repeated downs while the key is held are
            // consumed without any action.
            if (repeat == 0) {
                // キーリピートの最初だけ処理をする
                event.startTracking()
                mBackKeyDown = true
            }
            return true // イベントを消費した
        }

        // 音量キーに割り当てられた機能
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            val function: Int = if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                TPConfig(logger).volumeKeyUpFunction
            } else {
                TPConfig(logger).volumeKeyDownFunction
            }

            // Codes 10 and 11 scroll and codes 20 and 21 switch tabs here. Codes 0 and 2 are
            // consumed now so that key-up can switch account. Any other code is not consumed.
            when (function) {
                10 -> {
                    // スクロール下
                    doScrollDown(tp)
                    return true // イベントを消費した
                }
                11 -> {
                    // スクロール上
                    doScrollUp(tp)
                    return true // イベントを消費した
                }
                20 -> {
                    // 次タブ
                    doNextTab(tp)
                    return true // イベントを消費した
                }
                21 -> {
                    // 前タブ
                    doPrevTab(tp)
                    return true // イベントを消費した
                }
                2 -> {
                    return true // アカウント切替えは onKeyUp で行う
                }
                0 -> {
                    return true // アカウント切替えは onKeyUp で行う
                }
            }

            return false // イベントを消費しなかった
        }

        return false // イベントを消費しなかった
    }

    /**
     * キーが長押しされたとき
     *
     * @param keyCode キーコード
     * @param event キーイベント
     * @return true イベントを消費した、false 消費しなかった
     */
    fun onKeyLongPress(keyCode: Int, event: KeyEvent, tp: FennoRia): Boolean {
        // バックキーの長押しチェック
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            logger.d("onKeyLongPress: BACK, BackKeyDown[$mBackKeyDown]")
            // バックキー長押しの処理(サイドメニューを表示)
            tp.viewModel.showSideMenuEvent.call()
            // Clearing the flag makes the following key-up swallow the release instead of treating
            // it as a short press.
            mBackKeyDown = false
            return true // イベントを消費した
        }

        return false // イベントを消費しなかった
    }

    /**
     * キーが離されたとき
     *
     * @param keyCode キーコード
     * @param event キーイベント
     * @return true イベントを消費した、false 消費しなかった
     */
    @SuppressLint("RtlHardcoded")
    fun onKeyUp(keyCode: Int, event: KeyEvent, tp: FennoRia): Boolean {
        logger.dd("keyCode[$keyCode]")

        // 現在のフラグメントで処理できればそちらに任せる
        val pagerFragment = tp.getCurrentFragmentAs(PagerFragment::class.java)
        // When the fragment reports the key as used, none of the handling below runs, including
        // the back and volume keys.
        if (pagerFragment != null) {
            val used = pagerFragment.onKeyUpCompat(keyCode, event)
            if (used) {
                return true
            }
        }

        // short cut key help (Shift + ?)
        if (keyCode == KeyEvent.KEYCODE_SLASH && event.isShiftPressed) {
            // show short cut key help
            logger.dd("? -> show short cut keys")
            val p = ShowKeyboardShortCutHelpPresenter(tp)
            p.show()
            return true
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // メニューキー -> メインオプションメニュー
            val p = ShowMainOptionMenuPresenter(tp)
            val anchor = tp.findViewById<View>(R.id.menu_button)
            p.show(anchor)
            return true
        } else if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
            logger.dd("DEL")

            // BottomToolbarを表示する
            tp.showBottomToolbarIfAutoHideMode(true)

            // BottomToolbarにフォーカスがあればページャーへ、そうでなければBottomToolbarへフォーカスを移す
            var target: View = tp.binding.bottomToolbarWrapper
            logger.dd(" focus on bottom toolbar ? [" + target.hasFocus() + "]")
            if (target.hasFocus()) {
                target = tp.binding.pager
            }
            target.requestFocus()

            return true
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            logger.dd("BACK, BackKeyDown[$mBackKeyDown]")
            // A release with no tracked press, such as one after a long press, is swallowed.
            if (!mBackKeyDown) {
                // consume event
                return true
            }
            // The flag is cleared before any branch so that one press acts only once.
            mBackKeyDown = false

            // Drawer表示中であればDrawerを閉じる
            if (tp.binding.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                tp.viewModel.closeSideMenuEvent.call()
                return true
            }

            // The timestamp is recorded on every acting back release except the one that closes
            // the drawer.
            C.sStartedAt = System.currentTimeMillis()

            // バックキーでの移動先を設定する(起動タブ or ホームタブ or 終了)
            if (TPConfig.useBackToTimeline.value) {
                if (tp.viewModel.isHome) {
                    // ホーム画面の場合だけ、起動タブまたはホームタブに戻る
                    val currentPaneInfo = tp.viewModel.currentPaneInfo
                    val startupPaneIndex = tp.viewModel.deck.getStartupPaneIndex()
                    // -1 means no startup tab is set, so the home tab becomes the target. A back
                    // press on the default account's home tab falls through to finish.
                    if (startupPaneIndex == -1) {
                        logger.dd("起動タブ未設定なのでホームタブなら終了、そうでなければホームタブに移動")
                        if (currentPaneInfo == null || !currentPaneInfo.isDefaultAccountHomeTab) {
                            // ホームタブ以外なのでホームタブに移動
                            tp.mainUseCaseProvider.moveTabPresenter(tp).moveToHomeTab()
                            return true
                        }
                    } else {
                        // A null pane info counts as not being on the startup tab, so the page
                        // moves. A press already on the startup tab falls through to finish, as
                        // does any press when isHome is false or the setting is off.
                        if (currentPaneInfo == null || currentPaneInfo.isStartupPane.not()) {
                            // 現在タブが起動タブではない場合だけ起動タブ移動
                            tp.viewModel.currentPage.value = startupPaneIndex
                            tp.showAppBarLayoutToolbar(true)
                            return true
                        }
                    }
                }
            }

            // 終了
            doFinishByBackButton(tp)

            return true // イベントを消費した
        }

        // 音量キーでアカウント切替え
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            val function: Int = if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                TPConfig(logger).volumeKeyUpFunction
            } else {
                TPConfig(logger).volumeKeyDownFunction
            }

            // This mirrors onKeyDown: 0 and 2 switch to the next and previous account on release.
            // Codes that already acted on key-down are consumed so the release has no second
            // effect, and other codes fall through to false.
            if (function == 0) {
                // 次アカウント
                tp.viewModel.doChangeToNextOrPreviousAccount(tp, true)
                return true // イベントを消費した
            } else if (function == 2) {
                // 前アカウント
                tp.viewModel.doChangeToNextOrPreviousAccount(tp, false)
                return true // イベントを消費した
            } else if (function == 10 ||
                    function == 11 ||
                    function == 20 ||
                    function == 21) {
                // onKeyDown で処理済みなのでイベントを消費する
                return true // イベントを消費した
            }
        }

        // このイベントは対象外（イベントを消費しなかった）
        return false
    }

}
