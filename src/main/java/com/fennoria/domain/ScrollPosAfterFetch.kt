/*
 * Chooses where the list scrolls to after new records are fetched.
 */
package com.fennoria.domain

/**
 * 取得後のスクロール位置。ConfirmEachTime は取得のたびにダイアログで選ばせる。
 */
enum class ScrollPosAfterFetch {
    Top,
    Bottom,
    ConfirmEachTime,
}
