/*
 * Suspends for 100 ms, then sets the view model's current page to the given tab index.
 */
package com.fennoria.main.presenter

import kotlinx.coroutines.delay

/**
 * 少し待ってからホームタブに切り替える
 */
internal suspend fun BottomToolbarPresenter.setCurrentPageAfterDelay(homeTabIndex: Int) {
    delay(100)
    viewModel.currentPage.value = homeTabIndex
}
