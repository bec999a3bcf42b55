/*
 * Supplies the icon dialog builder through IconProvider, creating a new IconAlertDialogBuilderImpl
 * bound to the given context on each call.
 */
package com.fennoria.icon_impl.di

import android.content.Context
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.IconProvider
import com.fennoria.icon_impl.IconAlertDialogBuilderImpl

class IconProviderImpl : IconProvider {
    override fun createIconAlertDialogBuilder(context: Context): IconAlertDialogBuilder {
        return IconAlertDialogBuilderImpl(context)
    }
}
