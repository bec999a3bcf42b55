package com.fennoria.config_impl

import com.fennoria.domain.TPColor

/**
 * The icon colours of the settings rows: APP for plain settings, DANGER for the rows that
 * overwrite or drop the stored settings.
 */
object ConfigColor {
    val APP = TPColor.COLOR_BLUE
    val DANGER = TPColor.COLOR_RED1
}
