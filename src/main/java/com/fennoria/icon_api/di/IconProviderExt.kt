/*
 * Creates a dialog builder from the application context, which must implement
 * IconInstanceProvider.
 */
package com.fennoria.icon_api.di

import android.content.Context
import com.fennoria.icon_api.IconAlertDialogBuilder

fun Context.createIconAlertDialogBuilderFromIconProvider(): IconAlertDialogBuilder {
    return (this.applicationContext as IconInstanceProvider).provideIconProvider.createIconAlertDialogBuilder(this)
}
