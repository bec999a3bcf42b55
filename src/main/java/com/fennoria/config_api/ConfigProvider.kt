package com.fennoria.config_api

import android.content.Context
import java.io.InputStream

/**
 * The settings screens' dialogs and the preference export/import, for the other modules.
 */
interface ConfigProvider {
    /**
     * The path of the written file, or null when it could not be written.
     */
    fun exportPreferencesXmlFileToDefaultPath(context: Context): String?
    fun importPreferencesFrom(context: Context, inputStream: InputStream): Boolean
    fun showLinkAreaThumbnailSizeConfigDialog(context: Context, afterLogic: () -> Unit)
    fun showMultiThumbnailSizeConfigDialog(context: Context, afterLogic: () -> Unit)
    fun showSingleThumbnailSizeConfigDialog(context: Context, afterLogic: () -> Unit)
    fun showThumbnailLayoutConfigDialog(context: Context, afterLogic: () -> Unit)
}
