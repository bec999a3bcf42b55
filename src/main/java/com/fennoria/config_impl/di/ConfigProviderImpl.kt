/*
 * Implements ConfigProvider by passing every call straight to a use case or presenter, keeping no
 * state of its own. Preference export and import call the use case objects directly and return
 * their results. Each dialog method builds a new presenter from the given context and passes
 * afterLogic to its show.
 */
package com.fennoria.config_impl.di

import android.content.Context
import com.fennoria.config_api.ConfigProvider
import com.fennoria.config_impl.presenter.ShowLinkAreaThumbnailSizeConfigDialogPresenter
import com.fennoria.config_impl.presenter.ShowMultiThumbnailSizeConfigDialogPresenter
import com.fennoria.config_impl.presenter.ShowSingleThumbnailSizeConfigDialogPresenter
import com.fennoria.config_impl.presenter.ShowThumbnailLayoutConfigDialogPresenter
import com.fennoria.config_impl.usecase.ExportPreferencesUseCase
import com.fennoria.config_impl.usecase.ImportPreferencesUseCase
import java.io.InputStream

class ConfigProviderImpl : ConfigProvider {
    /**
     * The nullable String from the export use case is returned unchanged.
     */
    override fun exportPreferencesXmlFileToDefaultPath(context: Context): String? {
        return ExportPreferencesUseCase.exportPreferencesXmlFileToDefaultPath(context)
    }

    /**
     * The stream is handed over without being read or closed here, and the Boolean comes straight
     * from the import use case.
     */
    override fun importPreferencesFrom(context: Context, inputStream: InputStream): Boolean {
        return ImportPreferencesUseCase.importPreferencesFrom(context, inputStream)
    }

    /**
     * A new presenter per call means no presenter instance is shared between dialogs.
     */
    override fun showLinkAreaThumbnailSizeConfigDialog(context: Context, afterLogic: () -> Unit) {
        ShowLinkAreaThumbnailSizeConfigDialogPresenter(context).show(afterLogic)
    }

    override fun showMultiThumbnailSizeConfigDialog(context: Context, afterLogic: () -> Unit) {
        ShowMultiThumbnailSizeConfigDialogPresenter(context).show(afterLogic)
    }

    override fun showSingleThumbnailSizeConfigDialog(context: Context, afterLogic: () -> Unit) {
        ShowSingleThumbnailSizeConfigDialogPresenter(context).show(afterLogic)
    }

    /**
     * Same pattern as the size dialogs, using the layout presenter.
     */
    override fun showThumbnailLayoutConfigDialog(context: Context, afterLogic: () -> Unit) {
        ShowThumbnailLayoutConfigDialogPresenter(context).show(afterLogic)
    }
}
