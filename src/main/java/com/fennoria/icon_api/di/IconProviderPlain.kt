/*
 * Wraps the Context extension as an ordinary function taking the Context, exposed to Java under
 * its own JvmName.
 */
package com.fennoria.icon_api.di

import android.content.Context
import com.fennoria.icon_api.IconAlertDialogBuilder

/**
 * Plain-function form of Context.createIconAlertDialogBuilderFromIconProvider.
 */
@JvmName("createIconAlertDialogBuilderFromIconProviderOf")
fun createIconAlertDialogBuilderFromIconProvider(context: Context): IconAlertDialogBuilder {
    return context.createIconAlertDialogBuilderFromIconProvider()
}
