/*
 * Deletes aged cache files from three app-private locations and reports how many were removed.
 * Each public method resolves one directory and passes it, with the constructor's interval and
 * delay flag, to one companion helper, then logs the count with the elapsed time. Age is measured
 * in whole seconds from a file's last-modified time, so deleteIntervalTime is a number of seconds.
 * When delayPerFile is set, the helpers sleep one millisecond after each file they act on. The
 * public calls share no state and can run in any order.
 */
package com.fennoria.main_usecase_impl

import android.content.Context
import android.os.SystemClock
import com.fennoria.domain.AutoCacheDelete
import com.fennoria.main_usecase_api.CacheFileDeleteDelegate
import java.io.File
import jp.quasatro.util.MyLog
import jp.quasatro.util.StorageUtil
import jp.quasatro.util.TkUtil

class CacheFileDeleteDelegateImpl(
    private val context: Context,
    private val deleteIntervalTime: Long,
    private val delayPerFile: Boolean,
) : CacheFileDeleteDelegate {

    companion object {
        /**
         * Deletes top-level files in directory that pass the filter built from the pattern icon_.+
         * and are older than deleteIntervalTime seconds. It returns 0 for a null or empty
         * directory, and also on any throwable, even if some files were already removed.
         */
        private fun _deleteImageCacheFiles(directory: File?, deleteIntervalTime: Long, delayPerFile: Boolean): Int {
            // delete(1): cache files
            if (directory == null) {
                MyLog.ee("invalid directory(null)")
                return 0
            }

            try {
                var deletedCount = 0
                val now = System.currentTimeMillis()
                val files = directory.listFiles(TkUtil.getFileRegexFilter("icon_.+"))

                if (files == null || files.isEmpty()) {
                    return 0
                }

                deletedCount = 0
                for (file in files) {
                    // Integer division floors to whole seconds. A file touched 90,500 ms ago gives
                    // 90, so it is deleted with an interval of 60 but kept with 90, because the
                    // test is strictly greater.
                    val elapsedSeconds = (now - file.lastModified()) / 1000
                    if (elapsedSeconds > deleteIntervalTime) {
                        MyLog.dd(" delete(1)[" + elapsedSeconds + "][" + file.name + "]")
                        if (file.delete()) {
                            deletedCount++
                        }

                        // delete時はパラメータ指定に基づいたsleepを行う
                        if (delayPerFile) {
                            SystemClock.sleep(1)
                        }
                    }
                }
                return deletedCount
            } catch (e: Throwable) {
                MyLog.ee(e)
            }
            return 0
        }

        /**
         * Walks directoryName recursively and deletes non-directory files whose full path ends in
         * .html, .txt or .json, or whose name starts with one of the two prefixes. Directories are
         * entered but never deleted themselves. The same now is passed down, so every level
         * measures age against one moment. There is no catch here, so an exception at any depth
         * ends the whole walk and reaches the caller.
         */
        private fun _deleteInternalFiles(now: Long, directoryName: String, deleteIntervalTime: Long, delayPerFile: Boolean): Int {
            MyLog.dd("directory: $directoryName  deleteIntervalTime[$deleteIntervalTime]")

            var deletedCount = 0

            val files = File(directoryName).listFiles()
            if (files == null || files.isEmpty()) {
                return 0
            }

            deletedCount = 0
            for (file in files) {

                val filePath = file.absolutePath
                if (file.isDirectory) {
                    deletedCount += _deleteInternalFiles(now, filePath, deleteIntervalTime, delayPerFile)
                } else {
                    val prefixList = arrayOf("friends_", "followers_")

                    // matches requires the whole absolute path to fit, so the extension must be
                    // the very last part; report.json.bak is not a target.
                    val isTargetExt = Regex(".+\\.(html|txt|json)").matches(filePath)
                    var matchedPrefix = false
                    for (prefix in prefixList) {
                        if (file.name.startsWith(prefix)) {
                            matchedPrefix = true
                            break
                        }
                    }
                    if (!isTargetExt && !matchedPrefix) {
                        // 対象のファイルの型ではないのでスキップする
                        continue
                    }
                    val elapsedSeconds = (now - file.lastModified()) / 1000
                    // An interval of 0 deletes every target regardless of age; otherwise the file
                    // must be strictly older than the interval.
                    if (deleteIntervalTime == 0L || elapsedSeconds > deleteIntervalTime) {
                        MyLog.dd(" auto delete(2)[" + elapsedSeconds + "][" + filePath + "]")
                        if (file.delete()) {
                            deletedCount++
                        }
                    }

                    // パラメータ指定に基づいたsleepを行う
                    if (delayPerFile) {
                        // Unlike the other two helpers, this sleeps for every target file,
                        // including those too young to delete.
                        SystemClock.sleep(1)
                    }
                }
            }
            return deletedCount
        }

        /**
         * Deletes top-level files whose name starts with any entry of
         * AutoCacheDelete.AUTO_CACHE_DELETE_FILE_PREFIXES and whose age exceeds the interval. An
         * interval of 0 gets no special case here, so a file is removed only once it is at least
         * one whole second old.
         */
        private fun _deleteOtherCacheFiles(directory: File?, deleteIntervalTime: Long, delayPerFile: Boolean): Int {
            // delete(2): cache files
            if (directory == null) {
                MyLog.ee("invalid directory(null)")
                return 0
            }

            try {
                var deletedCount = 0
                val now = System.currentTimeMillis()
                val files = directory.listFiles()
                if (files == null || files.isEmpty()) {
                    return 0
                }

                MyLog.ii("delete: external files: " + files.size)
                deletedCount = 0
                for (file in files) {
                    val name = file.name
                    for (prefix in AutoCacheDelete.AUTO_CACHE_DELETE_FILE_PREFIXES) {
                        if (!name.startsWith(prefix)) {
                            continue
                        }
                        val elapsedSeconds = (now - file.lastModified()) / 1000
                        if (elapsedSeconds > deleteIntervalTime) {
                            MyLog.dd(" auto delete(2)[" + elapsedSeconds + "][" + file.name + "]")
                            if (file.delete()) {
                                deletedCount++
                            }
                            // delete時はパラメータ指定に基づいたsleepを行う
                            if (delayPerFile) {
                                SystemClock.sleep(1)
                            }
                        }
                        // Leaves the prefix loop after the first match, so a name that fits
                        // several prefixes is checked and counted only once.
                        break
                    }
                }
                return deletedCount
            } catch (e: Throwable) {
                MyLog.ee(e)
            }
            return 0
        }
    }

    /**
     * Cleans the files folder under the app data directory. startTime serves both as the reference
     * time for file ages and as the start point of the timing log, and any throwable from the
     * recursive walk makes the result 0.
     */
    override fun deleteInternalCacheFiles(): Int {
        try {
            val startTime = System.currentTimeMillis()

            // data/files 以下のファイルを削除する(*.html, *.txt, *.json 等を対象とする)
            val targetPath = context.applicationInfo.dataDir + "/files/"
            MyLog.dd("target path[$targetPath]")
            val deletedCount = _deleteInternalFiles(startTime, targetPath, deleteIntervalTime, delayPerFile)

            MyLog.ddWithElapsedTime("[{elapsed}ms] delete(3): internal files deleted[$deletedCount]", startTime)
            return deletedCount
        } catch (e: Throwable) {
            MyLog.ee(e)
        }
        return 0
    }

    override fun deleteInternalStorageAppCacheFiles(): Int {
        val startTime = System.currentTimeMillis()

        // data/cache 以下のファイルを削除する
        val cacheDirectory = StorageUtil.getInternalStorageAppCacheDirectoryAsFile(context)
        val deletedCount = _deleteOtherCacheFiles(cacheDirectory, deleteIntervalTime, delayPerFile)

        MyLog.iiWithElapsedTime("[{elapsed}ms] delete(2): cache files deleted[$deletedCount]", startTime)
        return deletedCount
    }

    override fun deleteInternalStorageAppImageCacheFiles(): Int {
        val startTime = System.currentTimeMillis()

        // data/cache以下のiconファイルを削除する
        val directory = StorageUtil.getInternalStorageAppImageCacheDirectoryAsFile(context)
        val deletedCount = _deleteImageCacheFiles(directory, deleteIntervalTime, delayPerFile)

        MyLog.iiWithElapsedTime("[{elapsed}ms] delete(1) cache/image files deleted[$deletedCount]", startTime)
        return deletedCount
    }
}
