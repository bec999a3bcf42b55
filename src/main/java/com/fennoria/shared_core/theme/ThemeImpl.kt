package com.fennoria.shared_core.theme

import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.domain.ThemeFixValue

/**
 * The concrete Theme. Its fixed values follow the theme id; load() fills the colours.
 */
class ThemeImpl : Theme() {
    override val isLightTheme: Boolean
        get() = ThemeFixValue.get(id).isLightTheme

    override val defaultBackgroundColor: TPColor
        get() = ThemeFixValue.get(id).bgColor
}
