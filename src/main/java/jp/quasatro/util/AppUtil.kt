/*
 * Checks other packages by name through the PackageManager and turns the NameNotFoundException
 * thrown for an absent package into a neutral result (0 or false) so it never reaches the caller.
 * All three lookups go through the SDK-aware wrappers in AppUtilKt.
 */
package jp.quasatro.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

object AppUtil {

    @Suppress("DEPRECATION")
    fun getApplicationVersionCode(activity: Activity, packageName: String): Int {
        try {
            val packageInfo = activity.packageManager.getPackageInfoCompat(packageName, PackageManager.GET_META_DATA)
            // This reads the deprecated int versionCode field, which is why the deprecation
            // warning is suppressed; 0 means both "not installed" and a real code of 0.
            return packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            return 0
        }

    }

    /**
     * 指定されたアプリのいずれかがインストールされているなら true を返却する。
     *
     * @return インストールされている場合はtrue, されていない場合はfalse
     */
    @Suppress("DEPRECATION")
    fun isAnyApplicationInstalled(pm: PackageManager, packages: Array<String>): Boolean {
        // any stops at the first installed package, so later names are not queried; an empty array
        // gives false.
        return packages.any {
            try {
                pm.getApplicationInfoCompat(it, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                MyLog.i(e.message, e)
                false
            }
        }
    }

    /**
     * 指定されたアプリがインストールされているか判定する。
     *
     * @param context        コンテキスト
     * @param packageFqdn    対象アプリのFQDN
     * @return インストールされている場合は true, されていない場合は false
     */
    @Suppress("DEPRECATION")
    fun isApplicationInstalled(context: Context, packageFqdn: String): Boolean {
        return try {
            context.packageManager.getApplicationInfoCompat(packageFqdn, 0)
            true
        } catch (ignored: PackageManager.NameNotFoundException) {
            false
        }
    }
}
