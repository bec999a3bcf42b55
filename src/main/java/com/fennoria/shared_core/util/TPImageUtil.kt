/*
 * Produces icon-sized images: centered square crops, fixed-size resizes, circular drawables,
 * scaled copies of drawables, and PNG dumps into the app's internal image cache.
 * getInscribeCutImage is the shared cropping step. getInscribeCutImageDrawable crops and then
 * resizes, while the round path of getResizedImage resizes first and leaves the crop and circular
 * mask to getRoundedDrawable. Nothing is kept between calls, but getRoundedBitmap recycles its
 * source bitmap.
 */
package com.fennoria.shared_core.util

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.core.graphics.drawable.toBitmap
import com.fennoria.domain.FontSize
import com.fennoria.domain.IconSize
import com.fennoria.domain.TPColor
import java.io.FileOutputStream
import jp.quasatro.util.ImageUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.StorageUtil
import jp.quasatro.util.TkUtil
import jp.quasatro.util.TkUtilException
import jp.quasatro.util.fixBounds

object TPImageUtil {

    /**
     * Writes the bitmap as PNG, replacing any file at that path, and returns the path; a null
     * bitmap or any failure, which is logged, gives null.
     */
    private fun _dumpImage(packagedFilePath: String, bitmap: Bitmap?): String? {
        if (bitmap == null) {
            return null
        }

        try {
            FileOutputStream(packagedFilePath).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
            }
            return packagedFilePath
        } catch (e: Exception) {
            MyLog.e(e.message, e)
        }
        return null
    }

    /**
     * Keeps the centered largest square: 400x300 gives an x offset of (400-300)/2 = 50 and a
     * 300x300 crop. A square input comes back as the same object.
     */
    private fun getInscribeCutImage(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) {
            return null
        }
        val width = bitmap.width
        val height = bitmap.height

        if (width == height) {
            return bitmap
        }

        // 内接正方形で切り抜き
        return if (width > height) {
            Bitmap.createBitmap(
                bitmap,
                (width - height) / 2, 0, height, height)
        } else {
            Bitmap.createBitmap(
                bitmap,
                0, (height - width) / 2, width, width)
        }
    }

    // 画像をはみ出さない最大サイズに調整する
    fun adjustImageViewSize(imageView: ImageView, aspectWidth: Int, aspectHeight: Int) {
        // The cast throws unless the params are MarginLayoutParams. The existing width (wide or
        // square aspect) or height (tall aspect) is kept, and the other side is derived from it.
        val params = imageView.layoutParams as ViewGroup.MarginLayoutParams

        val oldWidth = params.width
        val oldHeight = params.height

        // Integer division: width 300 at 16:9 gives height 300*9/16 = 168, and height 320 at 9:16
        // gives width 180.
        if (aspectWidth >= aspectHeight) {
            // 横長あるいは正方形
            params.height = params.width * aspectHeight / aspectWidth
        } else {
            // 縦長
            params.width = params.height * aspectWidth / aspectHeight
        }

        if (params.width == oldWidth && params.height == oldHeight) {
            MyLog.d(" adjust image size : " + "[${params.width},${params.height}], " +
                    "[$aspectWidth,$aspectHeight], not changed")
        } else {
            MyLog.d(" adjust image size : " + "[${params.width},${params.height}], " +
                    "[$aspectWidth,$aspectHeight], old[$oldWidth,$oldHeight]")
        }

        imageView.layoutParams = params
    }

    /**
     * The icon edge is 1.5 times the list title size, times scale, truncated and used as dp for
     * both sides, with one ninth of it as padding. For example, a title size of 16 at scale 1.0
     * gives 24 dp and 24/9 ≈ 2.67 dp of padding, truncated to whole pixels. Deleted items use
     * SlashedIconicFontDrawable.
     */
    fun createDrawable(context: Context, icon: g3.IconDrawableSource, color: TPColor, scale: Float, isDeleted: Boolean): Drawable {
        val originalIconSizeSp = FontSize.listTitleSize
        val tableIconSizeSp = originalIconSizeSp * 1.5
        val tableIconSizeSpWithScale = (tableIconSizeSp * scale).toInt()

        val drawable = if (isDeleted) {
            SlashedIconicFontDrawable(context)
        } else {
            g3.IconDescription(context)
        }
        drawable.icon = icon
        drawable.iconColor = color.value
        drawable.intrinsicHeight = TkUtil.dipToPixel(context, tableIconSizeSpWithScale)
        drawable.intrinsicWidth = TkUtil.dipToPixel(context, tableIconSizeSpWithScale)
        drawable.iconPadding = TkUtil.dipToPixel(context, tableIconSizeSpWithScale.toFloat() / 9).toInt()
        drawable.fixBounds()
        return drawable
    }

    /**
     * Returns the cache file path, or null when the context, the cache directory or the bitmap is
     * missing or the write fails.
     */
    fun dumpImageToInternalStorageImageCache(fileName: String, originBitmap: Bitmap?, context: Context?): String? {
        if (context == null) {
            return null
        }

        try {
            val dir = StorageUtil.getInternalStorageAppImageCacheDirectoryAsFile(context)
            if (dir == null) {
                MyLog.w("dump error: media not mounted. [$fileName]")
                return null
            }

            // file dump
            val packagedFilePath = dir.absolutePath + "/" + fileName
            return _dumpImage(packagedFilePath, originBitmap)
        } catch (e: Exception) {
            MyLog.e(e.message, e)
        }
        return null
    }

    /**
     * 長辺のはみ出した部分を切り捨てて正方形にし、
     * ↓
     * 指定サイズにリサイズする
     */
    fun getInscribeCutImageDrawable(context: Context?, originBitmap: Bitmap?, iconSize: IconSize?): Drawable? {
        if (iconSize == null) {
            return null
        }

        if (originBitmap == null) {
            return null
        }

        val resources = context?.resources
        if (resources == null) {
            return null
        }

        // Cropping before resizing hands ImageUtil.resizeImage a square, so the sizePx-by-sizePx
        // target keeps its proportions; any null input or a failed resize gives null.
        val inscribeBitmap = if (originBitmap.width == originBitmap.height) {
            originBitmap
        } else {
            MyLog.dd("[${originBitmap.width}x${originBitmap.height}]")

            // 内接正方形で切り抜き
            getInscribeCutImage(originBitmap) ?: return null
        }

        // リサイズ
        val sizePx = iconSize.toPixel(context)
        val resized = ImageUtil.resizeImage(inscribeBitmap, sizePx, sizePx)
        if (resized == null) {
            MyLog.ww("resize error")
            return null
        }

        return BitmapDrawable(resources, resized)
    }

    /**
     * The resource is rasterized at its intrinsic size and then cropped and resized; the !!
     * operators throw when the resource or the resize yields null.
     */
    fun getResizedDrawable(context: Context, resId: Int, iconSizeDip: IconSize): Drawable {
        val resources = context.resources
        @Suppress("DEPRECATION")
        val originalDrawable = ResourcesCompat.getDrawable(resources, resId, null)!!
        return getResizedImage(context, originalDrawable.toBitmap(), iconSizeDip, false)!!
    }

    /**
     * With isRound, the image is resized to the icon size and then cropped and masked to a circle;
     * otherwise it is cropped to a square and then resized. A null iconSizeDip gives null on both
     * paths.
     */
    fun getResizedImage(context: Context, image: Bitmap, iconSizeDip: IconSize?, isRound: Boolean): Drawable? {
        return if (isRound) {
            val resizedBitmap = getResizedImageForMenuItemIcon(context, image, iconSizeDip)
            getRoundedDrawable(context.resources, resizedBitmap)
        } else {
            getInscribeCutImageDrawable(context, image, iconSizeDip)
        }
    }

    /**
     * Returns the input itself when it already matches the pixel size exactly, and null for a null
     * size or a failed resize; the resize time is logged.
     */
    fun getResizedImageForMenuItemIcon(context: Context, image: Bitmap, iconSizeDip: IconSize?): Bitmap? {
        if (iconSizeDip == null) {
            return null
        }

        val srcWidth = image.width
        val srcHeight = image.height

        // リサイズ
        val iconSizePx = iconSizeDip.toPixel(context)
        if (srcWidth == iconSizePx && srcHeight == iconSizePx) {
            return image
        }

        val start = System.currentTimeMillis()
        val resizedBitmap = ImageUtil.resizeImage(image, iconSizePx, iconSizePx)
        MyLog.ddWithElapsedTime(" resized size[$srcWidth,$srcHeight] => [$iconSizePx] [{elapsed}ms]", start)

        if (resizedBitmap == null) {
            MyLog.ww("resize error")
            return null
        }

        return resizedBitmap
    }


    /**
     * Rounded Bitmap（円形） を生成する
     */
    fun getRoundedBitmap(res: Resources, source: Bitmap): Bitmap? {
        // Draws the circle into a new bitmap with the source's size and config, then recycles the
        // source, so callers must not touch the source afterwards.
        val roundedBitmapDrawable = getRoundedDrawable(res, source) ?: return null

        val roundedBitmap = Bitmap.createBitmap(source.width, source.height, source.config!!)
        val canvas = Canvas(roundedBitmap)
        roundedBitmapDrawable.setBounds(0, 0, source.width, source.height)
        roundedBitmapDrawable.draw(canvas)

        if (source != roundedBitmap) {
            source.recycle() // 使い終わったのでリサイクル
        }

        return roundedBitmap
    }

    /**
     * Rounds only when isRound is set and the drawable wraps a bitmap. Otherwise, or when rounding
     * gives null as it does with a null context, the same drawable is returned.
     */
    fun getRoundedDrawable(context: Context?, drawable: Drawable, isRound: Boolean): Drawable {
        if (isRound) {
            if (drawable is BitmapDrawable) {
                val rounded = getRoundedDrawable(context?.resources, drawable.bitmap)
                if (rounded != null) {
                    return rounded
                }
            }
        }

        // 角丸にできなかったなら元画像を返す
        return drawable
    }

    /**
     * Builds a circular, anti-aliased drawable from a centered square crop; a null bitmap or null
     * resources gives null, and the latter is logged as an error.
     */
    fun getRoundedDrawable(resources: Resources?, originBitmap: Bitmap?): RoundedBitmapDrawable? {
        if (originBitmap == null) {
            return null
        }

        if (resources == null) {
            MyLog.ee("resources is null")
            return null
        }

        val inscribeBitmap = if (originBitmap.width == originBitmap.height) {
            originBitmap
        } else {
            MyLog.dd("[${originBitmap.width}x${originBitmap.height}]")

            // 内接正方形で切り抜き
            getInscribeCutImage(originBitmap)
        }

        val roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, inscribeBitmap)
        roundedBitmapDrawable.isCircular = true
        roundedBitmapDrawable.setAntiAlias(true)
        roundedBitmapDrawable.fixBounds()
        return roundedBitmapDrawable
    }

    val viewableImageMaxSize: Int get() {
        // androidのbitmapサイズ上限
        return 4096
    }

    /**
     * [Bitmapのリサイズ] 指定サイズにリサイズする.
     * 指定サイズと[異なる辺]は【短い辺を基準】にして【長い辺ははみ出して】【センタリング】する.
     * また、[元画像に対する指定サイズの倍率]は【短い辺方向を基準】としたものとする.
     */
    @Throws(TkUtilException::class)
    fun resizeImage_SizePrior(originBitmap: Bitmap?, width: Int, height: Int): Bitmap? {
        if (originBitmap == null) {
            return null
        }

        val srcWidth = originBitmap.width
        val srcHeight = originBitmap.height

        // リサイズ判定
        if (srcWidth == width && srcHeight == height) return originBitmap

        // Example: 400x200 to 100x100 gives scaleW 0.25 and scaleH 0.5, so scale is 0.5. The
        // source window is 100/0.5 = 200 square at x = (400-200)/2 = 100, y = 0, and the matrix
        // shrinks it to 100x100.
        val scaleW = width.toFloat() / srcWidth
        val scaleH = height.toFloat() / srcHeight
        val scale = Math.max(scaleW, scaleH) // 短い辺を基準にする.
        val matrix = Matrix()
        matrix.postScale(scale, scale)

        // scale後のはみ出す方向の元座標を算出
        val newWidth = (width / scale).toInt()
        val newHeight = (height / scale).toInt()
        val x = (srcWidth - newWidth) / 2
        val y = (srcHeight - newHeight) / 2

        // 座標を指定してリサイズ
        if (newWidth != 0 && newHeight != 0) {
            try {
                return Bitmap.createBitmap(originBitmap, x, y, newWidth, newHeight, matrix, true)
            } catch (e: OutOfMemoryError) {
                // An out-of-memory error is logged and rethrown as the declared TkUtilException.
                MyLog.e(e)
                throw TkUtilException(e)
            }
        }

        return null
    }

    /**
     * Draws the drawable stretched over a new size-by-size ARGB_8888 bitmap, then restores its
     * previous bounds so other users of the drawable see no change.
     */
    fun toScaledBitmap(drawable: Drawable, size: Int): Bitmap {
        val tmpBounds = drawable.bounds
        val x = tmpBounds.left
        val y = tmpBounds.top
        val w = tmpBounds.right
        val h = tmpBounds.bottom
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, size, size)
        drawable.draw(Canvas(bitmap))
        drawable.setBounds(x, y, w, h)
        return bitmap
    }
}
