/*
 * Measures the screen for the given context and picks the platform API by SDK level.
 * getApplicationAreaSize subtracts the system bar space from the display size. Below API 30 it
 * gets that size from getMetrics, which in turn uses getDisplay below API 31.
 */
package jp.quasatro.util

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowInsets
import android.view.WindowManager

object DisplayUtil {

    /**
     * アプリケーションの描画領域を返す。
     *
     * @param context コンテキスト
     * @return アプリケーション描画領域。ステータスバー/ナビゲーションバーは含まない。
     */
    @Suppress("DEPRECATION")
    fun getApplicationAreaSize(context: Context): Point {
        return Point().also { p ->
            if (Build.VERSION.SDK_INT >= 30) {
                // The insets are taken ignoring visibility, so bars that are currently hidden are
                // still subtracted.
                val windowInsets = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                    .currentWindowMetrics
                    .windowInsets
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())

                val metrics = context.resources.displayMetrics
                // For example, a 1080x2400 display with a 63-pixel top inset and a 126-pixel
                // bottom inset gives 1080x2211.
                p.x = metrics.widthPixels - windowInsets.left - windowInsets.right
                p.y = metrics.heightPixels - windowInsets.top - windowInsets.bottom
            } else {
                val metrics = getMetrics(context)

                val width = metrics.widthPixels
                val height = metrics.heightPixels

                val res = context.resources
                val currentOrientation = res.configuration.orientation

                // The bar sizes come from the framework's own dimen resources, looked up by name.
                val statusBarHeight = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"))

                // In landscape the navigation bar is assumed to sit on the right, so it reduces
                // only the width; in portrait it reduces the height along with the status bar.
                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {  // 横(右にナビゲーションバー)
                    val navBarWidth = res.getDimensionPixelSize(res.getIdentifier("navigation_bar_width", "dimen", "android"))
                    p.x = width - navBarWidth
                    p.y = height - statusBarHeight
                } else {    // 縦(下にナビゲーションバー)
                    val navBarHeight = res.getDimensionPixelSize(res.getIdentifier("navigation_bar_height", "dimen", "android"))
                    p.x = width
                    p.y = height - statusBarHeight - navBarHeight
                }
            }
        }
    }

    fun getDisplay(context: Context): Display {
        val display: Display
        if (Build.VERSION.SDK_INT >= 30) {
            // From API 30 this uses the display associated with the context; older levels use the
            // window manager's default display.
            display = context.display!!
        } else {
            @Suppress("DEPRECATION")
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            @Suppress("DEPRECATION")
            display = windowManager.defaultDisplay
        }
        return display
    }

    fun getMetrics(context: Context): DisplayMetrics {
        // From API 31 the resource metrics are returned directly. On API 30, getRealMetrics gives
        // the full physical size; below that, the deprecated getMetrics is used.
        if (Build.VERSION.SDK_INT >= 31) {
            return context.resources.displayMetrics
        }

        val display = getDisplay(context)

        return if (Build.VERSION.SDK_INT >= 30) {
            val metrics = DisplayMetrics()
            display.getRealMetrics(metrics)
            metrics
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            display.getMetrics(metrics)
            metrics
        }
    }
}
