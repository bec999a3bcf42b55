/*
 * Keeps one optional app-wide Typeface loaded from a configured font file and applies it to text
 * views. setAppTypeface has an effect only after a successful load, and otherwise leaves the
 * view's own typeface in place.
 */
package com.fennoria.shared_core.util

import android.graphics.Typeface
import android.widget.TextView
import com.fennoria.shared_core.FontPathConfig
import java.io.File
import jp.quasatro.util.MyLog

/**
 * フォント読み込みユーティリティ
 */
object FontUtil {

    private var sTypeface: Typeface? = null

    fun load() {
        val fontPath = FontPathConfig.getFontPath()
        if (fontPath != null && File(fontPath).exists()) {
            // 設定値があり、かつ、ファイルが存在するなら
            // フォントファイル読み込み（例外対策付き）
            try {
                sTypeface = Typeface.createFromFile(fontPath)
            } catch (e: Throwable) {
                // If loading fails, sTypeface keeps its previous value.
                MyLog.w(e)
            }
        } else {
            sTypeface = null
        }
    }

    fun setAppTypeface(textView: TextView) {
        if (sTypeface != null) {
            textView.typeface = sTypeface
        }
    }
}
