/*
 * Supplies a new BottomToolbarJumpToButton keyed "BottomJumpToTabButtonInfo2" on each call.
 */
package com.fennoria.domain

internal object BottomToolbarJumpToButton2Provider : () -> BottomToolbarJumpToButton {
    override fun invoke(): BottomToolbarJumpToButton =
        BottomToolbarJumpToButton("BottomJumpToTabButtonInfo2")
}
