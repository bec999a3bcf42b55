/*
 * Decodes an image from a content URI at a reduced size, rotates it by its MediaStore orientation
 * and shows it in an ImageView. start launches a coroutine in the lifecycle scope, runs
 * loadImageWithSample on the default dispatcher, then resumes to update the view. The bitmap is
 * applied only if the view's tag still equals the URI string captured in init. A null result hides
 * the view.
 */
package com.fennoria.gallery

import android.content.ContentResolver
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView

import androidx.lifecycle.LifecycleCoroutineScope

import jp.quasatro.util.MyLogger

import com.fennoria.shared_core.util.MemoryUsageUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * 画像ロード（画像処理）Task
 */
class GalleryImageLoadUseCase(
    private val lifecycleScope: LifecycleCoroutineScope,
    val mContentResolver: ContentResolver,
    private val imageView: ImageView,
    val mImageUri: Uri,
    val mImageWidth: Int,
    val mImageHeight: Int
) {
    /**
     * URI string captured at construction; start compares it with the ImageView tag, so a result
     * for a view that has since been given another URI is dropped.
     */
    private val mTag: String

    /**
     * Returns the ORIENTATION value of the first row for the URI, in degrees, or 0 when the query
     * yields no cursor or no rows; use closes the cursor even if reading throws.
     */
    private fun getOrientationBySimpleQuery(uri: Uri, resolver: ContentResolver): Int {
        var result = 0
        resolver.query(uri, arrayOf(
            MediaStore.Images.ImageColumns.ORIENTATION), null, null,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME).use { cursor ->

            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(0)
            }
        }

        logger.dd(" $result")
        return result
    }

    /**
     * UriをBitmapへと変換します。
     */
    fun loadImageWithSample(
        resolver: ContentResolver, uri: Uri,
        targetW: Int, targetH: Int
    ): Bitmap? {

        // Declared outside the try so the finally block can close it on every exit, including the
        // early returns.
        var assetFdOrNull: AssetFileDescriptor? = null
        try {
            val startTime = System.currentTimeMillis()

            // 画像を格納するオブジェクト。画像サイズを取得するために利用します。
            val imageOptions = BitmapFactory.Options()
            // 画像サイズのみを取得します。
            imageOptions.inJustDecodeBounds = true

            //画像のURIから AssetFileDescriptor を取得します。
            assetFdOrNull = resolver.openAssetFileDescriptor(uri, "r")
            if (assetFdOrNull == null) {
                logger.ee("asset file descriptor is null, uri[$uri]")
                return null
            }

            // 画像サイズのみをImageOptionsにセットします。
            BitmapFactory.decodeFileDescriptor(assetFdOrNull.fileDescriptor, null, imageOptions)

            // 画像のサイズを取得します。
            val photoW = imageOptions.outWidth
            // Sample size is the larger integer ratio of photo to target. For example, a 4000x3000
            // photo with a 1000x1000 target gives max(4, 3) = 4, so each side decodes at about a
            // quarter. A photo smaller than the target gives 0, which the decoder treats as 1. A
            // zero target throws ArithmeticException, which ends as null.
            val photoH = imageOptions.outHeight

            // 縮小寸法を計算
            val scaleFactor = maxOf(photoW / targetW, photoH / targetH)

            // 縮小読み込み
            imageOptions.inSampleSize = scaleFactor // ここが画像サイズの縮小率です。

            // 画像サイズ取得モードをオフにします。(画像本体読み込みモード）
            imageOptions.inJustDecodeBounds = false

            // 画像の本体を取得します。(スケーリング)
            var bitmap = BitmapFactory.decodeFileDescriptor(assetFdOrNull.fileDescriptor, null, imageOptions)
                ?: // ビットマップが作成できなければnullを返す
                return null.also {
                    logger.ee("bitmap is null, uri[$uri]")
                }

            // 回転させる角度を求めます。
            val orientation = getOrientationBySimpleQuery(uri, mContentResolver)

            // 回転させるためのMatrixオブジェクトを生成します。
            if (orientation != 0) {
                // The matrix rotation builds a new bitmap; at 90 or 270 degrees its width and
                // height are swapped.
                logger.d(" rotate ($orientation)")
                val mat = android.graphics.Matrix()
                mat.postRotate(orientation.toFloat())

                //回転させます。
                bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.width, bitmap.height, mat, true)
            }

            logger.ddWithElapsedTime("image loaded [$mImageUri], [{elapsed}ms]", startTime)

            // 回転済のBitmapを返します。
            return bitmap
        } catch (e: Throwable) {
            // Any failure is logged and falls through to return null.
            logger.e(e)
        } finally {
            assetFdOrNull?.close()
        }
        return null
    }

    /*
     * コンストラクタ
     */
    init {
        mTag = mImageUri.toString()
    }

    fun start() {
        lifecycleScope.launch {
            // Decoding and the MediaStore query run off the main thread; the code after
            // withContext resumes on the lifecycle scope's dispatcher, where the ImageView is
            // touched.
            val result = withContext(Dispatchers.Default) {

                logger.dd("start: uri[$mImageUri], size[${mImageWidth}x$mImageHeight]")
                MemoryUsageUtil.dumpMemoryUsageLog(logger)
                loadImageWithSample(
                    mContentResolver,
                    mImageUri,
                    mImageWidth,
                    mImageHeight
                )
            }
            // ここからpostProcess

            val tag = imageView.tag as String?
            if (mTag == tag) {
                // On a tag mismatch the view is left as it is, because it now shows another URI.
                if (result != null) {
                    logger.dd("ok [$mImageUri]")
                    imageView.setImageBitmap(result)
                    imageView.visibility = View.VISIBLE
                } else {
                    logger.ww(" invalid result [$mImageUri]")
                    imageView.visibility = View.GONE
                }
            } else {
                logger.ww(" tag mismatch [$mImageUri]")
            }
        }
    }

    /**
     * Initialised after the init block, but only methods use it, so it is ready before start runs.
     */
    val logger = MyLogger("[GalleryImageLoader]: ")
}
