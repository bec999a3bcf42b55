/*
 * Turns a two-finger pinch over a RecyclerView into font size changes that subclasses compute and
 * apply. onInterceptTouchEvent claims every multi-pointer event, so the RecyclerView routes the
 * gesture to onTouchEvent. Its first MOVE starts a zoom, and every MOVE feeds doMove. doMove
 * compares the finger spread with the spread at the start of the zoom and posts new sizes to the
 * main thread, one at a time. When a single pointer returns, the zoom state resets,
 * onFinishMultiTouch is posted, and scrolling is held off briefly.
 */
package jp.quasatro.ui

import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil

/**
 * マルチタッチ（ピンチ）でフォントサイズを変更するタッチリスナークラス。
 */
abstract class MyResizableTouchListener : RecyclerView.OnItemTouchListener {

    /**
     * Zero means no baseline yet. doMove captures the spread on the first move, and
     * onInterceptTouchEvent sets it back to zero when the zoom ends.
     */
    private var mInitialDistance = 0f
    private var mInitialFontSize: Int = 0
    private var mMultiTouchZooming = false
    /**
     * True from posting a size update until that update has run, so at most one update waits on
     * the main looper.
     */
    private var mFontSizeUpdating = false
    /**
     * Set after every multi-touch move. The quiet period in onInterceptTouchEvent is measured from
     * it.
     */
    private var mLastMultiTouchTime: Long = 0L

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        if (e.pointerCount == 1) {
            // マルチタッチのみチェック。
            return
        }

        if ((e.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {

            MyLog.d("onTouchEvent, MOVE, count[" + e.pointerCount + "]")

            if (!mMultiTouchZooming) {
                // マルチタッチ開始
                onStartMultiTouch(e)
                mMultiTouchZooming = true
            }

            doMove(e)
        }
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (e.pointerCount == 1) {
            if (mMultiTouchZooming) {
                // マルチタッチ終了
                mInitialDistance = 0.0f
                mMultiTouchZooming = false

                MyLog.d("onInterceptTouchEvent, マルチタッチ終了")

                // Posting instead of calling directly means onFinishMultiTouch runs after the
                // current event dispatch completes.
                Handler(Looper.getMainLooper()).post {
                    onFinishMultiTouch()
                }
            }

            // A single-finger event within IDLE_TIME_AFTER_MULTI_TOUCH of the last pinch move is
            // still intercepted. For example, a finger lifted 120 ms after the last move cannot
            // start a scroll.
            if (System.currentTimeMillis() - mLastMultiTouchTime < IDLE_TIME_AFTER_MULTI_TOUCH) {
                // マルチタッチ終了直後は RecyclerView スクロールを抑制
                return true
            }

            return false
        }

        // マルチタッチ中はイベントを横取りする
        return true
    }

    // ####################################################################################
    // abstract - 実装クラス向け
    // ####################################################################################

    abstract fun onStartMultiTouch(e: MotionEvent)

    /**
     * 現在のフォントサイズを取得する
     * @return フォントサイズ
     */
    abstract fun getCurrentFontSize(): Int

    /**
     * フォントサイズが更新された
     * @param newFontSize フォントサイズ
     */
    abstract fun onFontSizeUpdated(newFontSize: Int)

    /**
     * initialFontSize を基準に distanceDpi 離れたときのフォントサイズを計算する。
     *
     * @param initialFontSize 基準フォントサイズ
     * @param distanceDpi     10dp 単位の距離
     * @return フォントサイズ
     */
    abstract fun calcFontSize(initialFontSize: Int, distanceDpi: Int): Int

    abstract fun onFinishMultiTouch()


    // ####################################################################################
    // private
    // ####################################################################################

    /**
     * マルチタッチ中の MOVE イベントを処理する
     *
     * @param e イベントパラメータ
     */
    private fun doMove(e: MotionEvent) {
        val startTime = System.currentTimeMillis()

        var updated = false
        var queued = false

        // ピンチしてるときだけ効く処理

        if (mInitialDistance == 0.0f) {
            // 初回

            // 現在のフォントサイズを保持する
            mInitialDistance = getDistance(e)
            mInitialFontSize = getCurrentFontSize()
        }

        // 指2本の距離を取得する
        val distance = getDistance(e)
        // 本処理開始のときと比較する
        val distanceDp = (distance - mInitialDistance) / TkUtil.dipToPixel(Resources.getSystem(), 10f)

        val distanceDpi = distanceDp.toInt()

        // 計算された値にフォントサイズを設定
        val newFontSize = calcFontSize(mInitialFontSize, distanceDpi)

        val fontSize = getCurrentFontSize()
        // While an update is pending, later changes count as updated but are not queued. Because
        // the comparison uses the current size, a later move retries once the pending update has
        // applied.
        if (fontSize != newFontSize) {
            // フェッチは頻繁に発生することがあるので排他チェックを行う
            if (!mFontSizeUpdating) {
                mFontSizeUpdating = true

                Handler(Looper.getMainLooper()).post {

                    onFontSizeUpdated(newFontSize)

                    mFontSizeUpdating = false
                }
                queued = true
            }
            updated = true
        }

        mLastMultiTouchTime = System.currentTimeMillis()


        MyLog.dWithElapsedTime("onTouch: updated[$updated], queued[$queued], elapsed[{elapsed}ms]", startTime)
    }

    /**
     * 2点間の距離を取得
     *
     * @param e イベント
     * @return 2本の指の距離
     */
    private fun getDistance(e: MotionEvent): Float {
        // With three or more fingers this returns 0. mInitialDistance then stays zero and the
        // baseline is recaptured on every move, so distanceDpi is 0.
        if (e.pointerCount != 2) {
            return 0f
        }
        val x = e.getX(0) - e.getX(1)
        val y = e.getY(0) - e.getY(1)
        return Math.sqrt((x * x + y * y).toDouble()).toFloat()
    }


    companion object {
        private const val IDLE_TIME_AFTER_MULTI_TOUCH: Int = 300 // 300ms
    }
}
