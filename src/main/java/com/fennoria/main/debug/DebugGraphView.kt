/*
 * Draws a 20dp debug strip across the screen width with three parts: cache fill counts, labels for
 * background tasks that light up while the task is listed in Stats.sRunningTaskSet, and a 40-bar
 * scrolling stacked graph of file, network and database activity. A DrawingThread ticks every 50ms
 * while the view is shown. Every tenth tick it samples the Stats counters into mDataSet under
 * Stats.sDebugGraphCountLock, and on most ticks it posts a redraw so the bars slide left by one
 * bar width across the ten ticks. onDraw takes the same lock and paints everything through doDraw.
 * Layout comes from updateMetrics followed by prepareInternalData, which run in that order at
 * construction, on configuration changes and whenever the view becomes visible.
 */
package com.fennoria.main.debug

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.PowerManager
import android.os.SystemClock
import android.text.format.DateUtils
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View

import com.fennoria.core.AppCache
import com.fennoria.db_api.DBCache
import com.fennoria.domain.Stats
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher
import com.fennoria.shared_core.util.adutil.AdUtilCommon

import java.lang.ref.WeakReference

import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The view is fixed in size, owns its drawing loop and gets TweetComplementaryDataFetcher through
 * Koin to show that fetcher's queue state.
 */
class DebugGraphView(context: Context, attrs: AttributeSet) : View(context, attrs), KoinComponent {
    // 表示データ
    private var mDataSet: DebugDataSet? = null

    // 帯グラフのグラデーション
    private lateinit var grad1: LinearGradient
    /**
     * grad1 to grad3 are white-to-series-color shaders running horizontally from x=0 to x=xSep, so
     * they cover exactly one bar; doDraw moves the canvas origin to each bar's left edge so every
     * bar gets its own full gradient.
     */
    private lateinit var grad2: LinearGradient
    private lateinit var grad3: LinearGradient
    /**
     * These hold the view size in pixels, set by updateMetrics; onMeasure reports exactly these
     * values.
     */
    private var hPixel = 0
    private var wPixel = 0
    /**
     * These are the horizontal bounds of the graph box; the roughly 258dp to the left of
     * xGraphStart hold the text columns.
     */
    private var xGraphStart = 0
    private var xGraphEnd = 0
    /**
     * These are the vertical bounds of the graph, inset 1dp from the top and bottom of the strip;
     * bar heights are scaled into yEnd - yStart.
     */
    private var yStart = 0
    private var yEnd = 0

    // 1つのバーの幅
    private var xSep = 0f
    /**
     * The base text size is 5dp in pixels; the task-label groups draw at 1.2 times this.
     */
    private var textSize = 0f
    /**
     * This is the x position for the right-aligned y-axis labels "0" and graphMaxValue.
     */
    private var xYLabel = 0

    /**
     * This is the runnable of the loop now running; it is nulled on stop so the next start builds
     * a new one.
     */
    private var mCurrentThread: DrawingThread? = null

    // 時間による移動間隔計算用tick
    private var mShiftTick = 0
    /**
     * This stays null until updateMetrics runs; while it is null, dipToPixel returns values
     * unscaled and onDraw draws nothing.
     */
    private var mMetrics: DisplayMetrics? = null

    /**
     * updateMetrics must run before prepareInternalData, which dereferences mMetrics with !!.
     * mDataSet is still null at that point, so xSep keeps its 30f default until
     * prepareInternalData runs again.
     */
    init {
        MyLog.d("DebugGraphView.Constructor")
        updateMetrics()
        prepareInternalData()
        mDataSet = DebugDataSet()
        // The set is pre-filled with FRAME_SIZE zero samples so the graph spans its full width
        // from the first frame.
        for (i in 0 until FRAME_SIZE) {
            mDataSet!!.addValue(0, 0, 0)
        }
    }

    /**
     * The result is truncated to an Int; for example, with density 2.625, 37dp gives 97.125, which
     * becomes 97px.
     */
    private fun dipToPixel(dimen: Int): Int {
        var ret = dimen
        if (mMetrics != null) {
            ret = (dimen * mMetrics!!.density).toInt()
        }
        return ret
    }

    /**
     * This is called only from onDraw while holding Stats.sDebugGraphCountLock. Paint order:
     * background, text columns, graph frame, slid background bars, fixed grid and labels, then
     * slid stacked bars.
     */
    private fun doDraw(canvas: Canvas) {
        val paint = Paint()
        paint.isAntiAlias = true

        // background
        val bgColor = if (Stats.sRunningTaskSet.contains("DeleteOldTabRecords")) -0x5f0060 else -0x1f0020
        paint.color = bgColor
        canvas.drawRect(0f, 0f, wPixel.toFloat(), hPixel.toFloat(), paint)

        // status, dm, anim
        val lMargin = dipToPixel(2)
        val rMargin = dipToPixel(37)
        val textColorDarkGray = -0x77ddde
        paint.color = textColorDarkGray
        paint.textSize = textSize
        // Each row draws the label left-aligned at lMargin and "size/maxSize" right-aligned so it
        // ends at rMargin.
        drawTextLeftRight(canvas, paint, lMargin, rMargin, yStart + dipToPixel(5), "Status", "" + DBCache.sStatusCache.size() + "/" + DBCache.sStatusCache.maxSize())
        drawTextLeftRight(canvas, paint, lMargin, rMargin, yStart + dipToPixel(11), "DM", "" + DBCache.sDMEventCache.size() + "/" + DBCache.sDMEventCache.maxSize())
        // This row sits on a baseline 2dp above the bottom of the strip instead of on a fixed row
        // offset.
        drawTextLeftRight(canvas, paint, lMargin, rMargin, hPixel - dipToPixel(2), "Anim.", "" + Stats.animationEmojiInvalidateCount + "," + Stats.animationDrawableCount)

        // 変数状態
        val lMargin2 = rMargin + dipToPixel(6)
        // The second column starts 6dp past the first column's right edge and is 30dp wide.
        val rMargin2 = lMargin2 + dipToPixel(30)
        paint.color = textColorDarkGray
        paint.textSize = textSize
        drawTextLeftRight(canvas, paint, lMargin2, rMargin2, yStart + dipToPixel(5), "LinkCache", "")
        // The LinkCache count goes on the second row with an empty label, under the header drawn
        // on the first row.
        drawTextLeftRight(canvas, paint, lMargin2, rMargin2, yStart + dipToPixel(11), "", "" + AppCache.sLinkComplementaryDataCache.size() + "/" + AppCache.sLinkComplementaryDataCache.maxSize())

        // AdConfig
        run {
            paint.textSize = textSize * 1.2f
            paint.textAlign = Paint.Align.LEFT
            // The label uses textColorDarkGray while the flag is set and the second color
            // otherwise; each task label below follows the same rule, matching exact names in
            // Stats.sRunningTaskSet.
            paint.color = if (AdUtilCommon.sAdConfigLoading) textColorDarkGray else -0x664467
            val s = "[AdConfig]"
            canvas.drawText(s, lMargin2.toFloat(), (yStart + dipToPixel(17)).toFloat(), paint)
        }

        // 実行状況
        val lMargin3 = rMargin2 + dipToPixel(4)
        // The third column starts 4dp after the second, with rows on baselines 5, 11 and 17dp
        // below yStart; [Blocks] shares the third row, shifted 25dp right.
        run {
            paint.textSize = textSize * 1.2f
            paint.textAlign = Paint.Align.LEFT
            paint.color = if (Stats.sRunningTaskSet.contains("AutoCacheDeleteTask")) textColorDarkGray else -0x664467
            var s = "[CacheDelete]"
            canvas.drawText(s, lMargin3.toFloat(), (yStart + dipToPixel(5)).toFloat(), paint)
            paint.color = if (Stats.sRunningTaskSet.contains("FollowFollowerIdsRepository")) textColorDarkGray else -0x664467
            s = "[FollowFollower]"
            canvas.drawText(s, lMargin3.toFloat(), (yStart + dipToPixel(11)).toFloat(), paint)
            paint.color = if (Stats.sRunningTaskSet.contains("NoRetweetsIdsRepository")) textColorDarkGray else -0x664467
            s = "[NoRT]"
            canvas.drawText(s, lMargin3.toFloat(), (yStart + dipToPixel(17)).toFloat(), paint)

            paint.color = if (Stats.sRunningTaskSet.contains("BlocksIdsLoadUseCase")) textColorDarkGray else -0x664467
            s = "[Blocks]"
            canvas.drawText(s, (lMargin3 + dipToPixel(25)).toFloat(), (yStart + dipToPixel(17)).toFloat(), paint)
        }

        // 自動削除
        val lMargin4 = dipToPixel(8) + dipToPixel(125)
        // This column sits at a fixed 133dp (8 + 125, each converted separately), and the
        // box-drawing prefixes show the two delete steps under AutoDeleteCheck.
        run {
            paint.textSize = textSize * 1.2f
            paint.textAlign = Paint.Align.LEFT
            paint.color = if (Stats.sRunningTaskSet.contains("DeletableTabRecordsChecker")) textColorDarkGray else -0x664467
            var s = "AutoDeleteCheck"
            canvas.drawText(s, lMargin4.toFloat(), (yStart + dipToPixel(5)).toFloat(), paint)
            paint.color = if (Stats.sRunningTaskSet.contains("DeleteOldTabRecords")) textColorDarkGray else -0x664467
            s = "\u251cOldTabRecords"
            canvas.drawText(s, lMargin4.toFloat(), (yStart + dipToPixel(11)).toFloat(), paint)
            paint.color = if (Stats.sRunningTaskSet.contains("DeleteOldUserInfo")) textColorDarkGray else -0x664467
            s = "\u2514OldUserInfo"
            canvas.drawText(s, lMargin4.toFloat(), (yStart + dipToPixel(17)).toFloat(), paint)
        }

        // 補完データ取得
        val lMargin5 = dipToPixel(8) + dipToPixel(180)
        // This column sits at a fixed 188dp, showing the fetcher's overall state and then its
        // waiting and loading sub-states.
        run {
            paint.textSize = textSize * 1.2f
            paint.textAlign = Paint.Align.LEFT
            val waitingRunning = Stats.sRunningTaskSet.contains("TweetComplementaryDataFetcher.waiting")
            val loadingRunning = Stats.sRunningTaskSet.contains("TweetComplementaryDataFetcher.loading")
            val reservedAt = tweetComplementaryDataFetcher.reservedAt
            // This is wall-clock time elapsed since the fetcher's reservedAt timestamp.
            val elapsedMSec = System.currentTimeMillis() - reservedAt
            paint.color = if (waitingRunning || loadingRunning) textColorDarkGray else -0x664467
            // The suffix has one decimal under 10s and whole seconds up to an hour. For example,
            // 3450ms gives "(3.4s)" (3450/1000=3, 3450/100%10=4), 42000ms gives "(42s)", and one
            // hour or more shows no suffix.
            val label = "CompDataFetcher" + if (elapsedMSec >= DateUtils.HOUR_IN_MILLIS) {
                ""
            } else {
                if (elapsedMSec < 10 * DateUtils.SECOND_IN_MILLIS) {
                    "(" + (elapsedMSec / DateUtils.SECOND_IN_MILLIS) + "." + (elapsedMSec / 100 % 10) + "s)"
                } else {
                    "(" + (elapsedMSec / DateUtils.SECOND_IN_MILLIS) + "s)"
                }
            }
            canvas.drawText(label, lMargin5.toFloat(), (yStart + dipToPixel(5)).toFloat(), paint)
            paint.color = if (waitingRunning) textColorDarkGray else -0x664467
            var s = "\u251cwaiting"
            val waitingInCount = tweetComplementaryDataFetcher.targetIdsCount
            // The counts in parentheses appear only when they are positive.
            s += if (waitingInCount > 0) "($waitingInCount)" else ""
            canvas.drawText(s, lMargin5.toFloat(), (yStart + dipToPixel(11)).toFloat(), paint)
            paint.color = if (loadingRunning) textColorDarkGray else -0x664467
            s = "\u2514loading"
            val loadingCount = tweetComplementaryDataFetcher.loadingIdsCount
            s += if (loadingCount > 0) "($loadingCount)" else ""
            canvas.drawText(s, lMargin5.toFloat(), (yStart + dipToPixel(17)).toFloat(), paint)
        }

        // draw graph
        val nowMax = mDataSet ?: return

        // If mDataSet is null, the graph section below is skipped, but the text above has already
        // been drawn.
        val dataSize = nowMax.size()
        val list = nowMax.list

        // 最大値取得
        var maxValue = 0
        // maxValue stays 0 unless some sample has a positive sum.
        for (i in 0 until dataSize) {
            val data = list[i]
            if (data.sum > maxValue) {
                maxValue = data.sum
            }
        }
        var graphMaxValue = maxValue
        // 5の倍数に補正
        if (graphMaxValue % 5 != 0) {
            // The top of the scale is rounded up to a multiple of 5; for example, a max of 12
            // gives (12/5+1)*5 = 15, while 15 and 0 stay unchanged.
            graphMaxValue = (maxValue / 5 + 1) * 5
        }
        val barColor = 0xffaaaaaa.toInt()
        paint.setColor(barColor)
        paint.style = Paint.Style.STROKE
        // A gray border is stroked first, then the inside is filled 1px in from each edge so the
        // border stays visible.
        canvas.drawRect(xGraphStart.toFloat(), yStart.toFloat(), xGraphEnd.toFloat(), yEnd.toFloat(), paint)
        paint.color = -0x1
        paint.style = Paint.Style.FILL
        canvas.drawRect(xGraphStart + 1.toFloat(), yStart + 1.toFloat(), xGraphEnd - 1.toFloat(), yEnd - 1.toFloat(), paint)

        // 移動用計算
        val shiftValue = mShiftTick % SHIFT_COUNT_MAX
        // Within each ten-tick sampling period, the bars slide left in tenths of a bar. For
        // example, with mShiftTick=23, shiftValue=3 and the offset is -0.3*xSep; at tick 30, a new
        // sample arrives and the offset resets to 0.
        val requireShift = shiftValue != 0
        if (requireShift) {
            canvas.save()
            canvas.translate(-xSep * shiftValue / SHIFT_COUNT_MAX, 0f)
        }

        // 群グラフ背景
        var i = 0
        while (i < dataSize) {
            val data = list[i]
            val xpos = xGraphStart + i * xSep
            if (graphMaxValue > 0) {
                paint.color = barColor
                // Each background bar is drawn as tall as the sample's sum on the graphMaxValue
                // scale; it is skipped when graphMaxValue is 0, which happens when no sum is
                // positive.
                canvas.drawRect(xpos, (yEnd - (yEnd - yStart).toFloat() / graphMaxValue * data.sum).toInt().toFloat(), 1 + (xpos + xSep), yEnd.toFloat(), paint)
            }
            i++
        }
        // The canvas is restored here so the grid lines, axis labels and legend below stay fixed
        // while the bars slide.
        if (requireShift) {
            canvas.restore()
        }

        // 縦線
        for (i in 0 until dataSize) {
            val xpos = (xGraphStart + i * xSep)
            // A fixed gridline is drawn at every 10th bar position, excluding the left edge.
            if (i > 0 && i % 10 == 0) {
                paint.color = barColor
                canvas.drawLine(xpos, yStart + 1.toFloat(), xpos, yEnd.toFloat(), paint)
            }
        }

        // Y軸ラベル
        paint.color = TEXT_COLOR
        paint.textSize = textSize
        paint.textAlign = Paint.Align.RIGHT
        // "0" sits at the bottom baseline, and the scale maximum at the top row; the maximum is
        // omitted when it is 0.
        canvas.drawText("0", xYLabel.toFloat(), (hPixel - dipToPixel(2)).toFloat(), paint)
        if (graphMaxValue > 0) {
            canvas.drawText("$graphMaxValue", xYLabel.toFloat(), (yStart + dipToPixel(5)).toFloat(), paint)
        }

        // ラベル
        run {
            // The legend is drawn in the three series colors across the top-left of the graph box.
            paint.textAlign = Paint.Align.LEFT
            var x = xGraphStart + dipToPixel(3)
            val y = yStart + dipToPixel(5)
            paint.color = COLOR_DB
            paint.setShadowLayer(1f, 1.5f, 1.5f, -0x99999a)
            canvas.drawText("Database,", x.toFloat(), y.toFloat(), paint)

            x += dipToPixel(26)
            paint.color = COLOR_FILE
            paint.setShadowLayer(1f, 1.5f, 1.5f, -0x777778)
            canvas.drawText("Files,", x.toFloat(), y.toFloat(), paint)

            x += dipToPixel(16)
            paint.color = COLOR_NETWORK
            paint.setShadowLayer(1.5f, 1.5f, 1.5f, -0xddddde)
            canvas.drawText("Network", x.toFloat(), y.toFloat(), paint)
        }


        // 移動開始
        if (requireShift) {
            // The same translation is reapplied so the stacked bars line up with the background
            // bars drawn earlier.
            canvas.save()
            canvas.translate(-xSep * shiftValue / SHIFT_COUNT_MAX, 0f)
        }


        // 積み上げグラフ・ネットワーク
        paint.setShader(grad1)
        // The stacked look comes from paint order. Network bars reach the sum height, then file
        // bars reach files+dbCount, then database bars reach dbCount on top, each drawn only when
        // its own count is positive.
        for (i in 0 until dataSize) {
            val data = list[i]
            if (data.networks > 0) {
                val xpos = xGraphStart + i * xSep + 1
                val ypos = (yEnd - (yEnd - yStart).toFloat() / graphMaxValue * data.sum).toInt()
                // Moving the origin to the bar's left edge makes the per-bar gradient start at the
                // bar, since the shader is defined from x=0.
                canvas.translate(xpos.toFloat(), 0f)
                // The bar is drawn 1px in from the graph edges and one pixel narrower than xSep,
                // leaving a gap between neighbouring bars.
                canvas.drawRect(0f, ypos + 1.toFloat(), xSep - 1, yEnd - 1.toFloat(), paint)
                canvas.translate(-xpos.toFloat(), 0f)
            }
        }

        // ファイル
        paint.setShader(grad2)
        for (i in 0 until dataSize) {
            val data = list[i]
            if (data.files > 0) {
                val xpos = xGraphStart + i * xSep + 1
                val ypos = (yEnd - (yEnd - yStart).toFloat() / graphMaxValue * (data.files + data.dbCount)).toInt()
                canvas.translate(xpos.toFloat(), 0f)
                canvas.drawRect(0f, ypos + 1.toFloat(), (xSep - 1), yEnd - 1.toFloat(), paint)
                canvas.translate(-xpos.toFloat(), 0f)
            }
        }

        // DB
        paint.setShader(grad3)
        for (i in 0 until dataSize) {
            val data = list[i]
            if (data.dbCount > 0) {
                val xpos = xGraphStart + i * xSep + 1
                val ypos = (yEnd - (yEnd - yStart).toFloat() / graphMaxValue * data.dbCount).toInt()
                canvas.translate(xpos.toFloat(), 0f)
                canvas.drawRect(0f, ypos + 1.toFloat(), (xSep - 1), yEnd - 1.toFloat(), paint)
                canvas.translate(-xpos.toFloat(), 0f)
            }
        }

        // 移動終了
        if (requireShift) {
            canvas.restore()
        }
    }

    /**
     * The paint is left right-aligned, so callers set textAlign again before drawing other text.
     */
    private fun drawTextLeftRight(canvas: Canvas, paint: Paint, xPosLeft: Int, xPosRight: Int, yPos: Int, leftString: String, rightString: String) {
        paint.textAlign = Paint.Align.LEFT
        canvas.drawText(leftString, xPosLeft.toFloat(), yPos.toFloat(), paint)
        paint.textAlign = Paint.Align.RIGHT
        canvas.drawText(rightString, xPosRight.toFloat(), yPos.toFloat(), paint)
    }

    /**
     * This needs mMetrics set first. The gradients are rebuilt because they span xSep.
     */
    private fun prepareInternalData() {
        xYLabel = xGraphStart - dipToPixel(1)
        yStart = dipToPixel(1)
        yEnd = hPixel - dipToPixel(1)
        textSize = 5f * mMetrics!!.density
        xGraphStart = dipToPixel(8) + dipToPixel(250)
        xGraphEnd = wPixel - dipToPixel(8)
        xSep = 30f
        val nowMax = mDataSet
        if (nowMax != null) {
            val dataSize = nowMax.size()
            if (dataSize > 0) {
                // xSep is the graph width divided by the number of samples. For example, at 1080px
                // wide with density 3, the span 774..1056 over 40 samples gives 7.05px per bar.
                xSep = 1f * (xGraphEnd - xGraphStart) / dataSize
            }
        }
        val gradBase = -0x1
        grad1 = LinearGradient(0f, 0f, xSep, 0f, gradBase, COLOR_NETWORK, Shader.TileMode.CLAMP)
        grad2 = LinearGradient(0f, 0f, xSep, 0f, gradBase, COLOR_FILE, Shader.TileMode.CLAMP)
        grad3 = LinearGradient(0f, 0f, xSep, 0f, gradBase, COLOR_DB, Shader.TileMode.CLAMP)
    }

    /**
     * Any previous loop is told to stop before a new one starts on a fresh Thread.
     */
    private fun startThread() {
        stopThread()
        mCurrentThread = DrawingThread(this@DebugGraphView)
        Thread(mCurrentThread).start()
    }

    /**
     * This only clears the flag; the old loop exits after its current sleep of up to 250ms.
     */
    private fun stopThread() {
        if (mCurrentThread != null) {
            mCurrentThread!!.alive = false
            mCurrentThread = null
        }
    }

    private fun updateMetrics() {
        mMetrics = DisplayUtil.getMetrics(context)
        // The strip height is fixed at 20dp, and its width is the full display width.
        hPixel = dipToPixel(20)
        wPixel = mMetrics!!.widthPixels
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        MyLog.d("DebugGraphView.onConfigurationChanged")
        updateMetrics()
        // The layout is recalculated because the width and density can change with rotation.
        prepareInternalData()
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (mMetrics == null) {
            return
        }
        // The lock keeps DrawingThread from replacing a sample while the bars are being drawn.
        synchronized(Stats.sDebugGraphCountLock) { doDraw(canvas) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measure specs are ignored, so the view always takes its own width and height.
        setMeasuredDimension(wPixel, hPixel)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        MyLog.dd("[" + TkUtil.visibilityToText(visibility) + "] isShown[" + isShown + "]")
        // 表示中だけ動かす
        if (visibility == VISIBLE && isShown) {
            // The metrics are refreshed before the loop restarts, so a size change while hidden is
            // picked up.
            updateMetrics()
            prepareInternalData()
            startThread()
        } else {
            stopThread()
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        MyLog.dd("[" + TkUtil.visibilityToText(visibility) + "] isShown[" + isShown + "]")
        // 非表示になったらスレッドを止める
        if (visibility == GONE) {
            // Only GONE stops the loop here; other window visibilities leave it to
            // onVisibilityChanged.
            stopThread()
        }
    }

    /**
     * This ticks every THREAD_INTERVAL ms, advancing the slide, sampling Stats on each tenth tick
     * and posting redraw work to the view's handler.
     */
    class DrawingThread(view: DebugGraphView) : Runnable {
        // set on the UI thread, read by the drawing loop
        @Volatile
        var alive = true
        /**
         * This records whether the previous tick saw only zero sums, so that an all-zero state is
         * drawn once and then skipped.
         */
        private var mAllZeroLastFrame = false
        /**
         * The weak reference keeps the loop from holding the view; once the view is collected, the
         * loop returns.
         */
        private val mViewRef: WeakReference<DebugGraphView>

        /**
         * This returns true only when every sample's sum is 0; it expects mDataSet to be non-null.
         */
        private fun isAllZero(view: DebugGraphView): Boolean {
            val nowMax = view.mDataSet!!
            for (data in nowMax.list) {
                if (data.sum != 0) {
                    return false
                }
            }
            return true
        }

        override fun run() {
            MyLog.d("DebugGraphView.Thread start")
            while (alive) {
                val view = mViewRef.get() ?: return

                val pm = view.context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val waitTime: Long
                // While the screen is off, nothing ticks or draws, and the loop checks again every
                // 250ms.
                if (!pm.isScreenOn) {
                    // スクリーンOFF時は描画処理を停止させる
                    waitTime = 250L
                } else {
                    // 描画処理
                    if (view.mDataSet != null) {
                        DebugGraphView.run {
                            // The shared tick drives both the sample timing and the slide offset
                            // read in doDraw.
                            view.mShiftTick++

                            // 10tickにつき1回データを追加する
                            // 更新間隔は50msのため、統計取得間隔は500ミリ秒ごと
                            if (view.mShiftTick % SHIFT_COUNT_MAX == 0) {
                                synchronized(Stats.sDebugGraphCountLock) {
                                    view.mDataSet!!.removeFirst()

                                    // 追加後に終了済みのカウントをクリアする
                                    view.mDataSet!!.addValue(Stats.sLocalAccessingFiles, Stats.sNetworkConnections, Stats.sDBAccessingCount)

                                    Stats.clearClosedCount()
                                }
                            }

                            // 全0が続く間は再描画しない
                            val allZero = isAllZero(view)
                            // A redraw is posted unless this tick and the previous tick were both
                            // all zero, so the first all-zero frame still clears the bars.
                            if (!allZero || !mAllZeroLastFrame) {
                                val handler = view.handler
                                // The handler is null while the view is not attached to a window,
                                // and that tick's redraw is simply dropped.
                                if (handler != null) {
                                    handler.post(DebugGraphDrawingRunner(view))
                                }
                            }
                            mAllZeroLastFrame = allZero
                        }
                    }
                    waitTime = DebugGraphView.THREAD_INTERVAL.toLong()
                }
                SystemClock.sleep(waitTime)
            }

            MyLog.d("DebugGraphView.Thread done")
        }

        init {
            mViewRef = WeakReference(view)
        }

        companion object {
            /**
             * This is a static entry point that invalidates the given view.
             */
            @JvmStatic
            fun postViewInvalidate(view: DebugGraphView) = view.invalidate()
        }
    }

    private val tweetComplementaryDataFetcher: TweetComplementaryDataFetcher by inject()

    companion object {
        // This is the number of bars kept in mDataSet and drawn across the graph.
        private const val FRAME_SIZE = 40
        // This is used only to derive SHIFT_COUNT_MAX.
        private const val FRAME_COUNT = 20

        // This is the loop's sleep in milliseconds between ticks while the screen is on.
        private const val THREAD_INTERVAL = 50

        // 横移動用tick数
        private const val SHIFT_COUNT_MAX = FRAME_COUNT / 2

        // The three series colors are also the end colors of the bar gradients and the legend text
        // colors.
        private val TEXT_COLOR = Color.rgb(48, 48, 48)
        private val COLOR_DB = Color.rgb(255, 255, 132)
        private val COLOR_FILE = Color.rgb(132, 132, 255)
        private val COLOR_NETWORK = Color.rgb(255, 132, 132)
    }
}
