/*
 * Supplies a new BottomToolbarJumpToButton keyed "BottomJumpToTabButtonInfo3" on each call.
 */
package com.fennoria.domain

internal object BottomToolbarJumpToButton3Provider : () -> BottomToolbarJumpToButton {
    override fun invoke(): BottomToolbarJumpToButton =
        BottomToolbarJumpToButton("BottomJumpToTabButtonInfo3")
}
