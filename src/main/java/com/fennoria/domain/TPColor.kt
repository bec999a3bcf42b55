/*
 * Wraps one Int color value in a data class, so instances with equal values compare and hash
 * alike, and keeps named constants, a pick list and lazily built defaults in the companion. The or
 * method supplies a fallback color and toString yields the raw number.
 */
package com.fennoria.domain

/**
 * value is a var, so changing it on a shared companion constant changes it for every holder of
 * that instance.
 */
data class TPColor(var value: Int) {
    fun or(alternativeColor: TPColor): TPColor {
        // Returns alternativeColor only when this equals LabelColor.LABEL_COLOR_NONE by value.
        return if(this != LabelColor.LABEL_COLOR_NONE) this else alternativeColor
    }
    override fun toString(): String {
        // TPColor(-1) prints as "-1", not in the data-class form.
        return value.toString()
    }

    companion object {
        const val GRAD_DIFF_NONE   =256
        const val GRAD_DIFF_DEEP1  =-16
        const val GRAD_DIFF_DEFAULT=-16

        private const val ICON_DEFAULT_COLOR_VALUE = -7303024
        val ICON_DEFAULT_COLOR    = TPColor(ICON_DEFAULT_COLOR_VALUE)
        val COLOR_TRANSPARENT     = TPColor(0)
        val COLOR_WHITE1          = TPColor(-1)
        val COLOR_WHITE2          = TPColor(-6250336)
        val COLOR_WHITE3          = TPColor(-4144960)
        val COLOR_BLACK1          = TPColor(-16777216)
        val COLOR_BLACK11         = TPColor(-16777216 + 1)
        val COLOR_BLACK2          = TPColor(-14671840)
        val COLOR_BLACK3          = TPColor(-13619152)
        val COLOR_GRAY            = TPColor(-10461088)
        val COLOR_RED1            = TPColor(-48060)
        val COLOR_RED2            = TPColor(-3407872)
        val COLOR_RED3            = TPColor(-1703919)
        val COLOR_ORANGE          = TPColor(-36072)
        val COLOR_YELLOW          = TPColor(-143856)
        val COLOR_LIGHTGREEN      = TPColor(-8671194)
        val COLOR_GREEN           = TPColor(-16737980)
        val COLOR_SKYBLUE         = TPColor(-15028010)
        val COLOR_BLUE            = TPColor(-15435521)
        val COLOR_PURPLE1         = TPColor(-5609780)
        val COLOR_PURPLE2         = TPColor(-6736948)
        val COLOR_DEEPPURPLE      = TPColor(-14728086)
        val COLOR_PINK            = TPColor(-873806)
        val COLOR_DEEP_PINK       = TPColor(-1703848)
        val COLOR_LIME            = TPColor(-3285959)
        val COLOR_INDIGO          = TPColor(-12627531)
        val COLOR_DEEP_ORANGE     = TPColor(-43230)
        val COLOR_BROWN           = TPColor(-8825528)
        val COLOR_TWITTER         = TPColor(-14835214)
        val COLOR_TAB_ICON        = TPColor(-986896)
        val COLOR_HEART           = TPColor(-1565617)// ふぁぼのON色
        val COLOR_HEART_OFF       = TPColor(-5588798)// ふぁぼのOFF色
        /**
         * Lists 22 colors in a fixed order, leaving out WHITE3, BLACK3, GRAY, BLACK11, TRANSPARENT
         * and the icon, tab and heart colors; it must stay below those constants, as companion
         * properties initialize in source order.
         */
        val SELECTABLE_COLORS = arrayOf(
            COLOR_WHITE1, COLOR_WHITE2,
            COLOR_BLACK1, COLOR_BLACK2,
            COLOR_RED1, COLOR_RED2, COLOR_RED3,
            COLOR_ORANGE, COLOR_YELLOW,
            COLOR_LIGHTGREEN, COLOR_GREEN, COLOR_SKYBLUE, COLOR_BLUE,
            COLOR_PURPLE1, COLOR_PURPLE2, COLOR_DEEPPURPLE,
            COLOR_PINK, COLOR_DEEP_PINK, COLOR_LIME, COLOR_INDIGO, COLOR_DEEP_ORANGE,
            COLOR_BROWN)

        /**
         * Built on first access and then reused; as colors compare by value, this equals
         * COLOR_TRANSPARENT, and the side-menu default equals COLOR_WHITE3.
         */
        val SELECTABLE_COLOR_INVALID by lazy { TPColor(0) }
        val DEFAULT_TAB_ICON_COLOR_SIDE_MENU by lazy { TPColor(-4144960) }
        val DEFAULT_TAB_ICON_COLOR by lazy { TPColor(ICON_DEFAULT_COLOR.value) }
    }
}
