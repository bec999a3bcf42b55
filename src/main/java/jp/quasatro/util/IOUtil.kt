/*
 * Static helpers for copying streams with progress reporting, reading whole streams into strings,
 * closing quietly, checking file age, and saving or loading text in the app's internal files and
 * cache directories. The public dump methods take a start time and a directory from StorageUtil
 * and pass them to the private _dumpFileToDirectory overloads, which write the file and return its
 * full path. Most failures are passed to MyLog and turned into false or null rather than thrown;
 * inputStreamToString is the exception.
 */
package jp.quasatro.util

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * IO 関連ユーティリティ
 */
object IOUtil {

    /**
     * Receives the bytes written so far and the size the caller passed, which is 0 when none was
     * given.
     */
    interface OnDownloadCallback {
        fun onDownloaded(current: Long, total: Long)
    }

    /**
     * A null input returns false at once and leaves output open. Both streams are closed after the
     * copy; the copy's result is returned unless a close fails, which gives false.
     */
    fun copyFile(input: InputStream?, output: OutputStream, size: Long = 0L, callback: OnDownloadCallback? = null): Boolean {
        if (input == null) {
            return false
        }

        val result = copyFileWithoutClose(input, output, size, callback)

        try {
            input.close()
            output.close()
        } catch (e: IOException) {
            MyLog.e(e)
            return false
        }

        return result
    }

    /**
     * Neither stream is closed, so the caller keeps ownership. Example: a 10000-byte input whose
     * reads fill the 4 KB buffer reports 4096, 8192 and 10000 to the callback.
     */
    @JvmOverloads
    fun copyFileWithoutClose(input: InputStream, output: OutputStream, size: Long = 0, callback: OnDownloadCallback? = null): Boolean {
        try {
            val buf = ByteArray(1024 * 4)

            var bytesRead = input.read(buf)
            var bytesWritten = 0L
            while (-1 != bytesRead) {
                output.write(buf, 0, bytesRead)
                bytesWritten += bytesRead.toLong()

                callback?.onDownloaded(bytesWritten, size)

                bytesRead = input.read(buf)
            }

            return true

        } catch (e: IOException) {
            MyLog.e(e)
            return false
        }

    }


    /**
     * Collects every byte in memory before decoding, so multi-byte characters split across reads
     * stay intact; an unknown encoding name makes Charset.forName throw.
     */
    @JvmOverloads
    @Throws(IOException::class)
    fun inputStreamToString(inputStream: InputStream, encodingFrom: String = "UTF-8"): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        try {
            val buff = ByteArray(8192)
            while (true) {
                val read = inputStream.read(buff)
                // A read of 0 bytes also ends the loop, not only end of stream.
                if (read <= 0) {
                    break
                }
                byteArrayOutputStream.write(buff, 0, read)
            }
            val result = byteArrayOutputStream.toByteArray()
            return String(result, Charset.forName(encodingFrom))
        } catch (e: IOException) {
            throw e
        }

    }

    /**
     * forceClose logs a close failure, while safeClose below discards it; neither throws and both
     * ignore null.
     */
    fun forceClose(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (e: IOException) {
                MyLog.e(e)
            }

        }
    }

    fun safeClose(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (ignored: IOException) {
            }

        }
    }

    fun copyFile(srcFile: File, exFile: File): Boolean {
        try {
            val input = FileInputStream(srcFile)
            // If the output cannot be opened, the input is closed before rethrowing; the outer
            // catch logs the error and false is returned.
            val output = try { FileOutputStream(exFile) } catch (e: IOException) { safeClose(input); throw e }
            return copyFile(input, output)
        } catch (e: IOException) {
            MyLog.e(e)
        }

        return false
    }

    /**
     * Example: with expireSec 60, a file modified 90 s ago gives 90 > 60, so true, and one exactly
     * 60 s old gives false. A missing file has lastModified 0, so it counts as expired.
     */
    fun isExpiredFile(file: File, expireSec: Long): Boolean {
        return getElapsedSec(file) > expireSec
    }

    fun getElapsedSec(file: File): Long {
        // Integer division truncates: 1999 ms gives 1.
        return (System.currentTimeMillis() - file.lastModified()) / 1000
    }

    fun loadInternalStorageCacheFileToString(filename: String, context: Context): String? {
        val file = File(StorageUtil.getInternalStorageAppCacheDirectoryAsFile(context), filename)
        if (!file.exists()) {
            // 存在しない
            return null
        }

        try {
            // 単純に読み込むだけ
            return FileInputStream(file).use { inputStreamToString(it) }
        } catch (e: OutOfMemoryError) {
            // A file too large for memory is logged and reported as null, like a missing or
            // unreadable file; use closes the stream on every path.
            MyLog.e(e)
            return null
        } catch (e: FileNotFoundException) {
            MyLog.e(e)
            return null
        } catch (e: IOException) {
            MyLog.e(e)
            return null
        }

    }

    fun loadInternalStorageAppFileToString(filename: String, context: Context?): String? {
        // Unlike the cache loader, context may be null here; it is only handed on to StorageUtil.
        val file = File(StorageUtil.getInternalStorageAppFilesDirectoryAsFile(context), filename)
        if (!file.exists()) {
            // 存在しない
            return null
        }

        try {
            // 単純に読み込むだけ
            return FileInputStream(file).use { inputStreamToString(it) }
        } catch (e: OutOfMemoryError) {
            MyLog.e(e)
            return null
        } catch (e: FileNotFoundException) {
            MyLog.e(e)
            return null
        } catch (e: IOException) {
            MyLog.e(e)
            return null
        }

    }

    /**
     * text を filename で保存する。
     *
     * @param context
     * @param filename
     * @param text 保存したいコンテンツ(UTF-8 とする)
     */
    fun dumpFileToInternalStorageAppFilesDirectory(filename: String, text: String?, context: Context?): String? {
        // Null text stays null and is not saved.
        val contentBytes = text?.toByteArray(Charset.forName("UTF-8"))
        return dumpFileToInternalStorageAppFilesDirectory(filename, contentBytes, context)
    }

    /**
     * contentBytes を filename で保存する。
     *
     * @param context
     * @param filename
     * @param contentBytes 保存したいコンテンツ
     * @return 保存した実ファイル名(フルパス)
     */
    private fun dumpFileToInternalStorageAppFilesDirectory(filename: String, contentBytes: ByteArray?, context: Context?): String? {
        return if (contentBytes == null) {
            // null は保存しない
            null
        } else try {
            // Any exception from StorageUtil or the write is logged and becomes null, so callers
            // see only a path or null.
            _dumpFileToDirectory(filename, contentBytes, System.currentTimeMillis(), StorageUtil.getInternalStorageAppFilesDirectoryAsFile(context))

        } catch (e: Exception) {
            MyLog.e(e.message, e)
            null
        }

    }

    fun dumpFileToInternalStorageCache(filename: String, content: String?, context: Context?): String? {
        // Unlike the files-directory variant, a null context is rejected before StorageUtil is
        // reached.
        return if (content == null || context == null) {
            // null は保存しない
            null
        } else try {
            _dumpFileToDirectory(filename, content, System.currentTimeMillis(), StorageUtil.getInternalStorageAppCacheDirectoryAsFile(context))

        } catch (e: Exception) {
            MyLog.e(e.message, e)
            null
        }

    }

    /**
     * content を fileName で保存する。
     *
     *
     * ファイルが存在する場合は強制的に上書きするので、本メソッドを利用する場合は事前にサイズ超過などが無いか検証すること。
     *
     * @param fileName
     * @param content 保存したいコンテンツ
     */
    private fun _dumpFileToDirectory(fileName: String, content: String, startMsec: Long, dir: File?): String? {
        try {
            val contentBytes = content.toByteArray(Charset.forName("UTF-8"))
            return _dumpFileToDirectory(fileName, contentBytes, startMsec, dir)

        } catch (e: UnsupportedEncodingException) {
            MyLog.e(e)
            return null
        }

    }

    /**
     * contentBytes を fileName で保存する。
     *
     *
     * ファイルが存在する場合は強制的に上書きするので、本メソッドを利用する場合は事前にサイズ超過などが無いか検証すること。
     *
     * @param fileName
     * @param contentBytes 保存したいコンテンツ
     * @return 保存した実ファイル名(フルパス)
     */
    private fun _dumpFileToDirectory(fileName: String, contentBytes: ByteArray, startMsec: Long, dir: File?): String? {
        if (dir == null) {
            // A null directory is logged as an unmounted medium and nothing is written.
            MyLog.w("dump error: media not mounted. [$fileName]")
            return null
        }

        // fileName is appended as given, so a name containing separators points below dir.
        val filePath = dir.absolutePath + "/" + fileName

        // 同一ファイルが存在するなら強制的に削除する。
        val f = File(filePath)
        if (f.exists()) {
            f.delete()
        }

        // ファイル保存
        try {
            // use closes the stream after the flush and also when writing fails; that case is
            // logged and returns null instead of the path.
            FileOutputStream(filePath).use { stream ->
                stream.write(contentBytes)
                stream.flush()
            }
        } catch (e: Exception) {
            MyLog.e(e.message, e)
            return null
        }

        // startMsec is taken by the public caller before UTF-8 conversion, so the logged time
        // covers conversion and write.
        val elapsed = System.currentTimeMillis() - startMsec
        MyLog.i(" SAVED [$filePath], elapsed[" + elapsed + "ms]")
        return filePath
    }

}
