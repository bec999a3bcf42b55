@file:JvmName("TextViewExKt")

package jp.quasatro.util

import android.os.Build
import android.widget.TextView

/**
 * Android 9 (API 28) 以降でフォールバックフォントによる行間の拡大を無効にする. それより前は何もしない.
 */
fun TextView.fixTextViewFallbackLineSpacingOnAndroid9OrLater() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        isFallbackLineSpacing = false
    }
}

// Plain-function form, for callers that pass the TextView as an argument.
@JvmName("fixTextViewFallbackLineSpacingOnAndroid9OrLaterOf")
fun fixTextViewFallbackLineSpacingOnAndroid9OrLater(textView: TextView) =
    textView.fixTextViewFallbackLineSpacingOnAndroid9OrLater()
