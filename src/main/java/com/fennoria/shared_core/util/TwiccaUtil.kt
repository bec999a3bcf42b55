/*
 * Loads a plugin activity's icon through PackageManager and redraws it into a square bitmap of the
 * requested size converted to pixels, so non-square icons are stretched. The original and
 * resulting sizes are logged.
 */
package com.fennoria.shared_core.util

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.fennoria.domain.IconSize
import jp.quasatro.util.MyLog

object TwiccaUtil {
    fun getTwiccaPluginIconDrawable(context: Context, pm: PackageManager, ri: ResolveInfo, sizeDip: IconSize = IconSize.DEFAULT_DIP): Drawable {
        val drawable = ri.loadIcon(pm)

        // 指定サイズ画像を生成して返す
        val sizePx = sizeDip.toPixel(context)
        val scaledBitmap = TPImageUtil.toScaledBitmap(drawable, sizePx)

        MyLog.dd("icon drawable for [" + ri.loadLabel(pm)
                .toString() + "]," + " resize from [" + drawable.intrinsicWidth + "x" + drawable.intrinsicHeight + "]"
                + " to [" + scaledBitmap.width + "x" + scaledBitmap.height + "]," + " prior[" + sizePx + "x" + sizePx + "]")
        return BitmapDrawable(context.resources, scaledBitmap)
    }
}
