/*
 * Loads and decodes bitmaps without loading full-resolution pixels. A bounds-only decode first
 * reads the original size, then a second decode subsamples by a power of two chosen from the
 * requested size. Loading from a URI, a file path or a restartable stream works this way, with an
 * optional resize and rotation afterwards. Streams that must be read twice go through
 * InputStreamWrap, which yields a fresh stream after reset(). A separate routine tells animated
 * GIF files apart by counting graphic control extension markers.
 */
package jp.quasatro.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

object ImageUtil {

    /**
     * Lets one image source be read twice: callers call mark(), read the stream, call reset(),
     * then call stream() again to read it from the start.
     */
    interface InputStreamWrap {
        fun mark()
        fun reset()
        fun stream(): InputStream
    }

    /**
     * Nothing needs remembering in mark(), because reset() closes the current stream and the next
     * stream() reopens the file at its first byte.
     */
    class InputStreamFileWrap(private val file: File) : InputStreamWrap {

        /**
         * Opened lazily by stream() and cleared by reset(), so at most one stream to the file is
         * open at a time.
         */
        private var inputStream : FileInputStream? = null

        override fun mark() {
        }

        override fun reset() {
            IOUtil.safeClose(inputStream)
            inputStream = null
        }

        override fun stream() : InputStream {
            if (inputStream == null) {
                inputStream = FileInputStream(file)
            }

            return inputStream!!
        }
    }

    /**
     * options keeps the bounds-only decode, so outWidth and outHeight give the original size even
     * though image is subsampled.
     */
    class LoadImageResult {
        var options: BitmapFactory.Options? = null
        var image: Bitmap? = null
    }


    /**
     * 大きなサイズの InputStream 系を渡してもOOMが出ず安定して読み込めるルーチン。
     *
     * 動作概要
     *
     *  * 元画像のサイズを取得する
     *  * target イメージサイズに対して縦横とも2倍より大きいイメージなら、2のべき乗でサンプリングする
     * (例: target が 30 で元画像が 1000 なら 16 でサンプリングする。安全のためターゲットサイズより大きくする)
     *  * ターゲットに近いサイズでデコードするので、decode中のメモリ使用量が少なくて済む。
     *  * サンプリングした場合、最終的なイメージは target サイズより大きくなる
     */
    fun loadImageStreamWithSample(inputStreamWrap: InputStreamWrap, desiredWidth: Int, desiredHeight: Int): LoadImageResult? {

        val startTime = System.currentTimeMillis()

        // 画像情報の取得
        val result = LoadImageResult()
        // With inJustDecodeBounds set, BitmapFactory fills only outWidth and outHeight and
        // allocates no pixels.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        inputStreamWrap.mark()
        decodeStreamWithBufferedInputStream(inputStreamWrap.stream(), options)
        // Must come before the second stream() call so decoding starts again at the first byte,
        // not after what the bounds pass consumed.
        inputStreamWrap.reset()

        result.options = options

        // イメージ生成
        try {
            // Null comes back when the sampled decode yields no bitmap; an OutOfMemoryError also
            // yields null, via the catch below.
            val image = _getBitmapWithSample(inputStreamWrap.stream(), desiredWidth, desiredHeight, options) ?: return null
            MyLog.dWithElapsedTime(" loadImageStreamWithSample: loaded[${image.width}x${image.height}] original[${options.outWidth}x${options.outHeight}] desired[$desiredWidth,$desiredHeight] [{elapsed}ms]", startTime)

            result.image = image
            return result

        } catch (e: OutOfMemoryError) {
            MyLog.e(e)
            return null
        }

    }

    fun loadImageFileWithSample(file: File, desiredWidth: Int, desiredHeight: Int): LoadImageResult? {

        val wrap = InputStreamFileWrap(file)
        try {
            return loadImageStreamWithSample(wrap, desiredWidth, desiredHeight)
        } finally {
            IOUtil.safeClose(wrap.stream())
        }
    }


    /**
     * Subsamples only when the source is more than twice the target in both directions. Otherwise
     * it decodes at full size. Either way it closes the stream it was given.
     */
    private fun _getBitmapWithSample(stream: InputStream, desiredWidth: Int, desiredHeight: Int, options: BitmapFactory.Options): Bitmap? {

        val scaleW = options.outWidth.toFloat() / desiredWidth.toFloat()
        val scaleH = options.outHeight.toFloat() / desiredHeight.toFloat()

        val image: Bitmap?

        if (scaleW > 2 && scaleH > 2) {

            val sampledOptions = BitmapFactory.Options()
            // 2のべき乗の中で一番近い数値を選ぶ
            val scale: Double = Math.floor((if (scaleW > scaleH) scaleH else scaleW).toDouble())
            var minusScale = getMaxPow2Value(scale.toInt())

            sampledOptions.inSampleSize = minusScale

            // Halving the power of two keeps the result above the target. For source 1000 and
            // target 30, the ratio is 33.3, floored to 33, which gives 32 and then 16, and 1000/16
            // is 62.
            if (minusScale >= 2) {
                minusScale /= 2
                sampledOptions.inSampleSize = minusScale
            }

            // sampled image
            image = decodeStreamWithBufferedInputStream(stream, sampledOptions)
        } else {
            // original size
            image = decodeStreamWithBufferedInputStream(stream, null)
        }

        stream.close()

        return image
    }

    // 2のべき乗の中で value の値を超えない最大の数値。
    // つまり (8, 9, 10) に対し 8 を返す
    private fun getMaxPow2Value(value: Int): Int {
        // Starts at 1, so any value below 2 returns 1. For 10, the candidates 2, 4 and 8 pass and
        // 16 stops the loop.
        var maxValue = 1
        var candidateValue = 2
        while (candidateValue <= value) {
            maxValue = candidateValue
            candidateValue *= 2
        }

        return maxValue
    }

    /**
     * Passing null options decodes at full size with default settings.
     */
    fun decodeStreamWithBufferedInputStream(stream: InputStream?, options: BitmapFactory.Options?): Bitmap? {
        return if (stream is BufferedInputStream) {
            BitmapFactory.decodeStream(stream, null, options)
        } else {
            BitmapFactory.decodeStream(BufferedInputStream(stream), null, options)
        }
    }


    /**
     * URIから画像情報を取得する。
     */
    fun getImageInfo(uri: Uri?, context: Context): BitmapFactory.Options? {

        var options: BitmapFactory.Options? = null

        if (uri != null) {
            var `in`: InputStream? = null
            try {
                `in` = context.contentResolver.openInputStream(uri)

                val o = BitmapFactory.Options()
                // Assigned before decoding, so a stream that opens but does not decode still
                // returns an Options object with its bounds fields as BitmapFactory left them.
                options = o

                o.inJustDecodeBounds = true
                decodeStreamWithBufferedInputStream(`in`, o)

            } catch (e: FileNotFoundException) {
                MyLog.e(e.message, e)

            } catch (se: SecurityException)  {
                // 読み込み権限がなければ null を返す
            } finally {
                try {
                    `in`?.close()
                } catch (e: IOException) {
                    MyLog.e(e.message, e)
                }
            }

        }

        return options
    }

    /**
     * 画像の回転情報を取得し、ビットマップの向きを補正する。
     */
    fun getRotatedBitmapByOrientation(bitmap: Bitmap, context: Context?, uri: Uri, path: String?): Bitmap {

        val bmp: Bitmap

        // 回転角を探す
        val rotate = ImageOrientationResolver().getOrientation(uri, context, path)
        if (rotate != 0) {
            // イメージ回転
            MyLog.dd(" rotate start")
            val start = System.currentTimeMillis()
            val matrix = Matrix()
            matrix.postRotate(rotate.toFloat())
            // A new bitmap is created with filtering on; the input bitmap is left as it is and is
            // returned unchanged when no rotation is needed.
            bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            val end = System.currentTimeMillis()

            MyLog.dd(" rotate end, elapsed[" + (end-start) + "]")

        } else {
            // 回転不要
            bmp = bitmap
        }

        MyLog.dd("loaded")

        return bmp
    }


    /**
     * アニメーションGIFかどうか
     *
     * GIFフォーマットを先頭から読み込み、GraphicControlExtensionが2つ以上あれば
     * アニメーション画像とみなします。
     *
     * @param file イメージファイル
     * @return アニメーションGIFの場合は true
     */
    fun isAnimationGifFile(file: File): Boolean {
        if (!file.exists()) {
            return false
        }
        var bis: BufferedInputStream? = null
        var gifId: String
        var imageCount = 0
        try {
            bis = BufferedInputStream(FileInputStream(file))

            // ヘッダ取得
            gifId = ""
            // Reads exactly six header bytes; a file shorter than that is reported as not
            // animated.
            for (i in 0..5) {
                val raw = bis.read()
                if (raw != -1) {
                    gifId += raw.toChar()
                } else {
                    MyLog.d("isAnimationGifFile: no header")
                    return false
                }
            }
            MyLog.d("isAnimationGifFile: id[" + gifId + "]")

            // Only GIF89a files can carry graphic control extensions, so GIF87a and other formats
            // return false.
            if (!gifId.startsWith("GIF89a")) {
                MyLog.d("isAnimationGifFile: not GIF89a")
                return false
            }

            // GIF89a なら animation gif image か確認する

            // アニメーションGIFならイメージが2つめもつようになる
            // ここでは GraphicControlExtension を数えてそれが 2つ以上だったら true
            while (true) {
                val b0 = bis.read()
                if (b0 == -1) {
                    break
                }

                if (b0 == 0x21) {
                    // Extension
                    val b1 = bis.read()
                    if (b1 == -1) {
                        MyLog.d("isAnimationGifFile: invalid ex1")
                        return false
                    }
                    val b2 = bis.read()
                    if (b2 == -1) {
                        MyLog.d("isAnimationGifFile: invalid ex2")
                        return false
                    }

                    if (b1 == 0xF9 && b2 == 0x04) {
                        imageCount++

                        if (imageCount > 1) {
                            MyLog.d("isAnimationGifFile: GIF89a, image count is 2 or more, so it's animation gif image.")
                            return true
                        }
                    }
                }
            }

            MyLog.d("isAnimationGifFile: GIF89a, image count[" + imageCount + "]")

        } catch (e: FileNotFoundException) {
            MyLog.e(e)
        } catch (e: IOException) {
            MyLog.e(e)
        } finally {
            IOUtil.forceClose(bis)
        }

        return false
    }

    /**
     * イメージをロードしてリサイズする。
     *
     * desiredWidth, desiredHeight が 1 未満の場合は縮小せずに読み込む。
     *
     * @param uri イメージの入っているUri
     * @param desiredWidth 最終的に取得したい最大幅
     * @param desiredHeight 最終的に取得したい最大高さ
     * @param context コンテキスト
     * @param bitmapPath 向きの判定に使うファイルパス
     * @return リサイズされたビットマップ
     */
    fun loadAndResizeImage(uri: Uri, desiredWidth: Int, desiredHeight: Int, context: Context, bitmapPath: String?): Bitmap? {

        MyLog.dd("start [" + uri + "], [" + bitmapPath + "], [" + desiredWidth + "," + desiredHeight + "]")

        var bitmap: Bitmap?

        var `in`: InputStream? = null

        // イメージ情報の取得
        MyLog.d(" get image info")
        val info = getImageInfo(uri, context)
        if (info == null) {
            MyLog.e("image info error")
            return null
        }

        val orgWidth = info.outWidth
        val orgHeight = info.outHeight
        MyLog.d(" original size : " + orgWidth + "x" + orgHeight)

        // リサイズ
        MyLog.d(" resample")
        val o2 = BitmapFactory.Options()
        // Width or height below 1 leaves inSampleSize at its default, so the image decodes at full
        // size.
        if (desiredWidth >= 1 && desiredHeight >= 1) {
            var scale = 1
            // Doubles until both integer quotients fit. For 4000x3000 into 1000x1000, scale 2
            // still leaves 2000 and scale 4 gives 1000x750, so inSampleSize becomes 4.
            while (orgWidth / scale > desiredWidth || orgHeight / scale > desiredHeight) {
                scale *= 2
            }
            o2.inSampleSize = scale
        }

        try {
            `in` = context.contentResolver.openInputStream(uri)
            bitmap = decodeStreamWithBufferedInputStream(`in`, o2)

            if (bitmap == null) {
                MyLog.e("decode error")
                return null
            }

        } catch (e: FileNotFoundException) {
            MyLog.e(e)
            return null

        } finally {
            // An IOException on close returns null from finally, which discards the already
            // decoded bitmap.
            try {
                `in`?.close()
            } catch (e: IOException) {
                MyLog.e(e)
                return null
            }

        }

        // 必要なら回転情報にあわせてイメージ回転する
        bitmap = getRotatedBitmapByOrientation(bitmap, context, uri, bitmapPath)

        return bitmap
    }

    /**
     * loadImageFileWithSample で要求サイズ近くまで縮小読み込みし、
     * さらに縮小して向きを補正する。
     */
    fun loadResizedImage(bitmapPath: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        var bitmap: Bitmap?
        val loadResult = loadImageFileWithSample(File(bitmapPath), reqWidth, reqHeight) ?: return null

        // The result from loadImageFileWithSample is non-null only when image was set, so the
        // assertion holds here.
        bitmap = loadResult.image!!

        // さらにリサイズ
        bitmap = resizeImage(bitmap, reqWidth, reqHeight) ?: return null

        // The raw file path is parsed as a Uri so the orientation lookup gets both a Uri and the
        // path.
        val uri = Uri.parse(bitmapPath)

        // 向き補正
        bitmap = getRotatedBitmapByOrientation(bitmap, null, uri, bitmapPath)

        return bitmap
    }

    /**
     * ビットマップをリサイズする。
     */
    fun resizeImage(bmp: Bitmap, reqWidth: Int, reqHeight: Int): Bitmap? {
        val changedBitmap: Bitmap?

        val imageWidth = bmp.width
        val imageHeight = bmp.height
        // A non-positive size returns null before any scale factor is computed.
        if (imageWidth <= 0 || imageHeight <= 0) {
            MyLog.ee("illegal image size[$imageWidth,$imageHeight]")
            return null
        }

        val wScale = reqWidth.toFloat() / imageWidth
        val hScale = reqHeight.toFloat() / imageHeight
        // The smaller factor keeps the aspect ratio and fits both limits. For 800x600 into
        // 400x400, 0.5 and 0.667 give 0.5, so the result is 400x300. Sources smaller than the
        // request are enlarged.
        val scale = Math.min(wScale, hScale)

        val matrix = Matrix()
        matrix.postScale(scale, scale)
        try {
            // 画像の高さと幅、スケールをセットして
            // リサイズした画像を作成する
            changedBitmap = Bitmap.createBitmap(
                    bmp, 0, 0, imageWidth, imageHeight,
                    matrix, true)
        } catch (e: OutOfMemoryError) {
            MyLog.e(e)
            return null
        }

        return changedBitmap
    }

}
