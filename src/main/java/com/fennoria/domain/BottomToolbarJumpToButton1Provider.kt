/*
 * Supplies a new BottomToolbarJumpToButton keyed "BottomJumpToTabButtonInfo1" on each call.
 */
package com.fennoria.domain

internal object BottomToolbarJumpToButton1Provider : () -> BottomToolbarJumpToButton {
    override fun invoke(): BottomToolbarJumpToButton =
        BottomToolbarJumpToButton("BottomJumpToTabButtonInfo1")
}
