package jp.quasatro.util

import android.content.Context
import android.os.Environment

import java.io.File

object StorageUtil {

    /**
     * 共有ストレージ (DCIM 等) に作るアプリ用ディレクトリの名前.
     */
    const val EXTERNAL_FILE_DIRNAME = "FennoRia"

    private const val IMAGE_CACHE_DIRNAME = "image"

    /**
     * data/cache ディレクトリ. context が null なら null.
     */
    fun getInternalStorageAppCacheDirectoryAsFile(context: Context?): File? {
        return context?.cacheDir
    }

    /**
     * data/files ディレクトリ. context が null なら null.
     */
    fun getInternalStorageAppFilesDirectoryAsFile(context: Context?): File? {
        return context?.filesDir
    }

    /**
     * 画像キャッシュ用ディレクトリ (data/cache/image). 作れなければ null.
     */
    fun getInternalStorageAppImageCacheDirectoryAsFile(context: Context): File? {
        val dir = File(context.cacheDir, IMAGE_CACHE_DIRNAME)
        if (!dir.isDirectory && !dir.mkdirs()) {
            MyLog.ww("cannot create [${dir.absolutePath}]")
            return null
        }
        return dir
    }

    /**
     * 共有ストレージの DCIM/[EXTERNAL_FILE_DIRNAME] ディレクトリ (存在するとは限らない).
     */
    @Suppress("DEPRECATION")
    fun getInternalStorageDcimFennoRiaDirectoryAsFile(): File {
        return File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), EXTERNAL_FILE_DIRNAME)
    }

    /**
     * 共有ストレージの Download ディレクトリ.
     */
    @Suppress("DEPRECATION")
    fun getInternalStorageDownloadDirectoryAsFile(): File {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    }
}
