/*
 * Factory for the icon-list dialog builder, bound to a given Context.
 */
package com.fennoria.icon_api.di

import android.content.Context
import com.fennoria.icon_api.IconAlertDialogBuilder

interface IconProvider {
    fun createIconAlertDialogBuilder(context: Context): IconAlertDialogBuilder
}
