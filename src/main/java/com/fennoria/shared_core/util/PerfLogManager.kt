/*
 * Records timing data for a performance trace and writes it out as a tab-separated timeline file.
 * setup() stamps the start time, turns recording on and creates the item list. addEvent() and
 * addLogItem() append items only while recording is on, and shutdown() turns it off and drops the
 * list. dump() writes a header row, then one row per item in the order the items were added. Each
 * row has one cell for every 100 ms step from 0 to the timeout, counted from the setup time.
 */
package com.fennoria.shared_core.util

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StorageUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PerfLogManager {

    /**
     * A row that tracks one activity over time. Each event is stamped when it is added, and
     * finish() marks the point after which the row's cells stay empty.
     */
    class LogItem : ItemBase() {
        private var mTitle: String? = null
        private val mTimes = ArrayList<Long>()
        private val mEventNames = ArrayList<String>()
        private var mEndTime: Long = 0

        fun addTitle(title: String) {
            mTitle = title
        }

        fun addEvent(name: String) {
            mTimes.add(System.currentTimeMillis())
            mEventNames.add(name)
        }

        fun finish() {
            mEndTime = System.currentTimeMillis()
        }

        /**
         * Builds the title cell, then one cell per 100 ms step. Each cell shows the latest event
         * name stamped inside that step, or repeats the previous cell's name when no event falls
         * there. For example, with 'load' at +30 ms, 'draw' at +250 ms and finish at +420 ms, the
         * cells read load, load, draw, draw, draw and the rest stay empty.
         */
        override fun makeLine(startTick: Long, timeout: Int): String {
            val sb = StringBuilder(1_024) // 1K byte

            // title
            sb.append(mTitle)
            addLeftFixedTabs(sb)

            // events
            val timelineArray = ArrayList<String>()
            // There is one slot per step from 0 to the timeout inclusive, so a 5000 ms timeout
            // gives 51 slots, matching the header.
            var i = 0L
            while (i <= timeout) {
                timelineArray.add("")
                i += DIFF_TIME
            }

            var lastName = ""
            for (ii in timelineArray.indices) {
                val window = ii * DIFF_TIME
                // finish() must be called before dumping. While mEndTime is still 0, the very
                // first slot already fails this test and the whole row comes out blank.
                if (window > mEndTime - startTick) {
                    // 個別アクセスの終了時刻以降は処理しない
                    break
                }

                // Events are scanned in the order they were added, so when two land in the same
                // step the later-added one wins. Events stamped before the start tick never match
                // any step.
                for (e in 0 until mTimes.size) {
                    val time = mTimes[e] - startTick
                    val name = mEventNames[e]
                    if (window <= time && time < window + DIFF_TIME) {
                        lastName = name
                    }
                }
                timelineArray[ii] = lastName
            }

            for (eventName in timelineArray) {
                sb.append(eventName)
                sb.append("\t")
            }
            sb.append("\n")

            return sb.toString()
        }

        companion object {

            /**
             * Null-tolerant wrapper, so callers can pass along the null that addLogItem returns
             * while recording is off.
             */
            fun addEvent(item: LogItem?, c: String) {
                item?.addEvent(c)
            }
        }
    }

    class EventItem(val mEventText: String) : ItemBase() {

        /**
         * Marks only the one step whose 100 ms range contains this item's creation time. An item
         * created before setup or after the timeout leaves every cell empty.
         */
        override fun makeLine(startTick: Long, timeout: Int): String {
            val diffTick = mTick - startTick

            val sb = StringBuilder(1_024) // 1K byte
            sb.append(mEventText)
            addLeftFixedTabs(sb)
            var i = 0L
            while (i <= timeout) {
                if (i <= diffTick && diffTick < i + DIFF_TIME) {
                    sb.append(mEventText)
                }
                sb.append("\t")
                i += DIFF_TIME
            }
            sb.append("\n")

            return sb.toString()
        }
    }

    abstract class ItemBase {
        /**
         * Creation time of the item. EventItem places its single mark from this value.
         */
        val mTick: Long = System.currentTimeMillis()

        abstract fun makeLine(startTick: Long, timeout: Int): String
    }

    private var mEnabled = false
    private var mStartTick: Long = 0
    private var mTimeout: Int = 5000
    /**
     * Null before setup() and after shutdown(). mEnabled is true only while the list exists, which
     * is what lets addEvent and addLogItem assert it is non-null.
     */
    private var mEvents: ArrayList<ItemBase>? = null

    fun setup(timeoutMillSeconds: Int) {
        // 開始時刻
        mStartTick = System.currentTimeMillis()
        mEnabled = true
        // タイムアウト
        mTimeout = timeoutMillSeconds
        // リスト
        mEvents = ArrayList()
        mEvents!!.clear()
    }

    fun shutdown() {
        mEnabled = false
        mEvents = null
    }

    fun addEvent(eventText: String) {
        if (!mEnabled) {
            return
        }

        mEvents!!.add(EventItem(eventText))
    }

    fun addLogItem(title: String, name: String): LogItem? {
        if (!mEnabled) {
            return null
        }

        val logItem = LogItem()
        logItem.addTitle(title)
        logItem.addEvent(name)
        mEvents!!.add(logItem)
        return logItem
    }

    /**
     * Runs on the IO dispatcher and replaces any earlier perf_log.txt in the app's internal files
     * directory. A missing directory, or a file that cannot be opened, is logged and ends the dump
     * with nothing written. Any later exception is caught and logged.
     */
    suspend fun dump(context: Context) {
        MyLogger("").dd("start")
        withContext(Dispatchers.IO) {
            try {
                val startTime = System.currentTimeMillis()

                val fileNameBase = "perf_log.txt"
                val baseDirFile = StorageUtil.getInternalStorageAppFilesDirectoryAsFile(context)
                if (baseDirFile == null) {
                    MyLog.ww("dump error: media not mounted. [$fileNameBase]")
                    return@withContext
                }

                val filePath = baseDirFile.absolutePath + "/" + fileNameBase

                // 既存ファイルの削除
                val outFile = File(filePath)
                if (outFile.exists()) {
                    outFile.delete()
                }

                // FileOutputStream を開く
                val outputStream: FileOutputStream
                try {
                    outputStream = FileOutputStream(filePath)
                } catch (e: Exception) {
                    MyLog.e(e.message, e)
                    return@withContext
                }

                // ヘッダの作成
                outputStream.use {
                    // The header and every row are built with the same timeout, so their columns
                    // line up.
                    outputStream.write(makeHeaderLine(mTimeout).toByteArray(charset("UTF-8")))
                    for (item in mEvents!!) {
                        outputStream.write(item.makeLine(mStartTick, mTimeout).toByteArray(charset("UTF-8")))
                    }
                    outputStream.flush()
                    outputStream.close()
                }

                MyLog.ii(" done [" + filePath + "]"
                        + ", elapsed[" + (System.currentTimeMillis() - startTime) + "ms]")
            } catch (e: Exception) {
                MyLog.e(e.message, e)
            }
        }
    }

    companion object {
        /**
         * Width of one timeline column in milliseconds. makeHeaderLine repeats the 100 as a
         * literal, so the two values must change together.
         */
        private const val DIFF_TIME: Long = 100 // msec毎

        // singleton
        var sInstance = PerfLogManager()

        /**
         * Ends the label cell and adds a cell holding a single space, so the timeline starts in
         * the third column of every row.
         */
        private fun addLeftFixedTabs(sb: StringBuilder) {
            // 縦方向を揃えるためTAB2つ
            sb.append("\t") // セパレータ
            sb.append(" \t")
        }

        /**
         * Header row with an empty label, followed by column numbers that count 100 ms steps; for
         * example, a timeout of 5000 gives 0 through 50.
         */
        fun makeHeaderLine(timeout: Int): String {
            val sb = StringBuilder(1_024) // 1K byte

            sb.append("")
            addLeftFixedTabs(sb)
            var i = 0
            while (i <= timeout) {
                sb.append(i / 100)
                sb.append("\t")
                i += 100
            }
            sb.append("\n")

            return sb.toString()
        }
    }
}
