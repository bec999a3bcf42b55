package com.fennoria.icon_api.di

/**
 * Implemented by the Application; hands out the icon dialog factory.
 */
interface IconInstanceProvider {
    val provideIconProvider: IconProvider
}
