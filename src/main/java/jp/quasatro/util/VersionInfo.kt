/*
 * Holds the app's own version code and name, read from the package manager on each getVersionInfo
 * call.
 */
package jp.quasatro.util

import android.content.Context
import android.content.pm.PackageManager

/**
 * アプリのバージョン情報.
 */
class VersionInfo(
    @Deprecated("versionCode is deprecated on Android P and later; kept for the revision checks")
    val code: Int,
    val name: String,
) {
    companion object {

        /**
         * 自アプリの versionCode/versionName を返却する. 取得できない場合は null.
         */
        @Suppress("DEPRECATION")
        fun getVersionInfo(context: Context): VersionInfo? {
            return try {
                val info = context.packageManager.getPackageInfoCompat(context.packageName)
                // A missing versionName becomes the empty string. An unknown package is logged and
                // yields null.
                VersionInfo(info.versionCode, info.versionName ?: "")
            } catch (e: PackageManager.NameNotFoundException) {
                MyLog.e(e)
                null
            }
        }
    }
}
