/*
 * Offers three thumbnail layouts in an icon dialog, each with a preview icon and a left label.
 * Only the layout currently stored in TPConfig gets an orange label. Choosing one writes that
 * layout's rawValue into TPConfig, saves it to shared preferences, then runs the caller's
 * afterLogic. Label colors are computed while the dialog is built, so they reflect the value at
 * the moment it opens.
 */
package com.fennoria.config_impl.presenter

import android.content.Context
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.R
import com.fennoria.domain.LabelColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.ThumbnailLayoutType
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TPHtmlUtil
import jp.quasatro.util.saveIntValue

/**
 * サムネイル表示レイアウト設定ダイアログ表示処理
 */
internal class ShowThumbnailLayoutConfigDialogPresenter(private val context: Context) {
    fun show(afterLogic: () -> Unit) {
        val alertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(context)
        alertDialogBuilder.setTitle(R.string.config_photo_thumbnail_layout)
        alertDialogBuilder.addMenu(
            TPHtmlUtil.fromHtml(context.getString(R.string.config_photo_thumbnail_layout_new_official_app)),
            TPIcons.previewLayoutOfficialAppNew
        ) {
            updateTo(ThumbnailLayoutType.TwitterOfficialAppNew)
            afterLogic()
        }.setLeftLabelColor(getColorIfCurrentLayoutType(ThumbnailLayoutType.TwitterOfficialAppNew))
        alertDialogBuilder.addMenu(
            TPHtmlUtil.fromHtml(context.getString(R.string.config_photo_thumbnail_layout_old_official_app)),
            TPIcons.previewLayoutOfficialAppOld
        ) {
            updateTo(ThumbnailLayoutType.TwitterOfficialAppOld)
            afterLogic()
        }.setLeftLabelColor(getColorIfCurrentLayoutType(ThumbnailLayoutType.TwitterOfficialAppOld))
        alertDialogBuilder.addMenu(
            TPHtmlUtil.fromHtml(context.getString(R.string.config_photo_thumbnail_layout_old_fennoria)),
            TPIcons.previewLayout
        ) {
            updateTo(ThumbnailLayoutType.FennoRiaOriginal)
            afterLogic()
        }.setLeftLabelColor(getColorIfCurrentLayoutType(ThumbnailLayoutType.FennoRiaOriginal))
        alertDialogBuilder.show()
    }

    /**
     * Compares the stored int with type.rawValue. For example, if TPConfig holds
     * FennoRiaOriginal's rawValue, only the third menu gets COLOR_ORANGE and the other two get
     * LABEL_COLOR_NONE.
     */
    private fun getColorIfCurrentLayoutType(type: ThumbnailLayoutType): TPColor {
        return if (TPConfig.thumbnailLayoutType.value == type.rawValue) {
            TPColor.COLOR_ORANGE
        } else {
            LabelColor.LABEL_COLOR_NONE
        }
    }

    /**
     * The in-memory value is set first because saveIntValue is given the TPConfig entry to
     * persist; apply() writes to disk asynchronously.
     */
    private fun updateTo(type: ThumbnailLayoutType) {
        TPConfig.thumbnailLayoutType.value = type.rawValue

        // 保存
        val sp = PrefUtil.sharedPreferences
        val editor = sp.edit()
        saveIntValue(TPConfig.thumbnailLayoutType, editor)
        editor.apply()
    }
}
