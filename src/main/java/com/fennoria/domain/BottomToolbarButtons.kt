/*
 * Supplies the eight bottom toolbar button definitions, one per slot, as a callable object. Each
 * entry ties the slot's four view ids to two string keys carrying the same slot number and to the
 * default icon color.
 */
package com.fennoria.domain

/**
 * Implements the function type so it can be passed wherever a () -> Array<BottomToolbarButton> is
 * expected.
 */
internal object BottomToolbarButtons : () -> Array<BottomToolbarButton> {
    /**
     * Each call builds a new array with new entries, so changing the returned array does not
     * affect later calls; index 0 holds slot 1 and index 7 slot 8, so code reading slots by
     * position relies on this order.
     */
    override fun invoke(): Array<BottomToolbarButton> = arrayOf(
        BottomToolbarButton(
            R.id.button1,
            R.id.button1layout,
            R.id.button1new,
            R.id.button1sub,
            "ToolbarFunctionButton1",
            "ToolbarColorButton1",
            TPColor.ICON_DEFAULT_COLOR
        ),
        BottomToolbarButton(
            R.id.button2,
            R.id.button2layout,
            R.id.button2new,
            R.id.button2sub,
            "ToolbarFunctionButton2",
            "ToolbarColorButton2",
            TPColor.ICON_DEFAULT_COLOR
        ),
        BottomToolbarButton(
            R.id.button3,
            R.id.button3layout,
            R.id.button3new,
            R.id.button3sub,
            "ToolbarFunctionButton3",
            "ToolbarColorButton3",
            TPColor.ICON_DEFAULT_COLOR
        ),
        BottomToolbarButton(
            R.id.button4,
            R.id.button4layout,
            R.id.button4new,
            R.id.button4sub,
            "ToolbarFunctionButton4",
            "ToolbarColorButton4",
            TPColor.ICON_DEFAULT_COLOR
        ),
        BottomToolbarButton(
            R.id.button5,
            R.id.button5layout,
            R.id.button5new,
            R.id.button5sub,
            "ToolbarFunctionButton5",
            "ToolbarColorButton5",
            TPColor.ICON_DEFAULT_COLOR
        ),
        BottomToolbarButton(
            R.id.button6,
            R.id.button6layout,
            R.id.button6new,
            R.id.button6sub,
            "ToolbarFunctionButton6",
            "ToolbarColorButton6",
            TPColor.ICON_DEFAULT_COLOR
        ),
        BottomToolbarButton(
            R.id.button7,
            R.id.button7layout,
            R.id.button7new,
            R.id.button7sub,
            "ToolbarFunctionButton7",
            "ToolbarColorButton7",
            TPColor.ICON_DEFAULT_COLOR
        ),
        BottomToolbarButton(
            R.id.button8,
            R.id.button8layout,
            R.id.button8new,
            R.id.button8sub,
            "ToolbarFunctionButton8",
            "ToolbarColorButton8",
            TPColor.ICON_DEFAULT_COLOR
        ),
    )
}
