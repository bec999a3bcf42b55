/*
 * Shows a drawable in a matrix-scaled ImageView that the user can pan with one finger, pinch-zoom
 * with two, and zoom by double-tap or double-tap-and-drag, with optional quarter-turn rotation.
 * Each touch goes to onTouch, which first offers it to a GestureDetector and then, depending on
 * mMode, updates the shared mMatrix, mCurRatio, mPrevious and mSpeed before assigning the matrix
 * to the view. After a pan or scale, fixPositionVisible clamps or centers the image inside the
 * view, allowing for the rotation. A background thread turns the last per-event movement into
 * decaying inertial steps, which it posts to the UI thread as redraw calls. Rotation changes take
 * effect only when fitAndCentering or a double-tap zoom rebuilds the matrix.
 */
package jp.quasatro.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Implements the touch and gesture listener interfaces itself and registers itself for both in
 * initView, so every gesture callback below runs against this view's own state.
 */
@SuppressLint("AppCompatCustomView")
class MyImageView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : ImageView(context, attrs, defStyle), View.OnTouchListener, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    /**
     * The single working transform: gestures, inertia and clamping all post changes onto it, and
     * it only reaches the screen when it is assigned to imageMatrix.
     */
    private var mMatrix: Matrix? = Matrix()
    /**
     * Milliseconds the inertial thread sleeps between steps; the "interval" layout attribute can
     * override it.
     */
    private var mInterval = 20
    private var mInertialThread: Thread? = null
    private val mMid = PointF()
    /**
     * Finger distance at the previous pinch event, used as the divisor for the next pinch ratio.
     */
    private var mOldDist: Float = 0.toFloat()
    /**
     * Scale tracked separately from the matrix; fitAndCentering and doDoubleTapZooming reset it,
     * and the scaling code in onTouch multiplies it, so it has to stay in step with every
     * postScale.
     */
    private var mCurRatio = 1.0f
    private var mInertial = true
    /**
     * Factor applied to mSpeed on each inertial step; values below 1 make the motion slow down.
     */
    private var mSpeedDecRatio = 0.85f

    private var mOnMoveListener: OnMoveListener? = null

    private var mOnClickWithPointListener: OnClickWithPointListener? = null

    private var mOnScaleListener: OnScaleListener? = null

    private var mOnVerticalMoveListener: OnVerticalMoveListener? = null

    /**
     * Set only in onDetachedFromWindow and never cleared here; the inertial loop checks it before
     * each sleep.
     */
    private var mIsDetached: Boolean = false

    /**
     * 前回のタッチ座標
     */
    private val mPrevious = PointF()
    /**
     * Movement of the focus point during the latest move event, which also serves as the inertial
     * velocity in pixels per step once no finger is down.
     */
    private var mSpeed = PointF()
    /**
     * Gesture state that decides how a move event is read; redraw also does nothing unless this is
     * NONE.
     */
    private var mMode = Mode.NONE

    /**
     * UP or POINTER_UP 時のタップ判定用の総移動距離
     */
    private var mTotalMoveDistanceOfThisTime: Float = 0.toFloat()

    /**
     * 画像が画面より小さい場合の表示方法
     *
     * true=中央に強制表示　/　false=マージン分動かしてよい
     */
    private var mCenteringMode = true

    /**
     * Quarter-turn orientation. rotateLeft, rotateRight and resetRotation change only this value,
     * and fixPositionVisible uses it to work out which image edge MTRANS_X and MTRANS_Y point to.
     */
    private var mRotation: Rotation = Rotation.Rotation_0

    /**
     * Receives every touch first; it consumes double taps and confirmed single taps before the
     * pan/zoom handling runs.
     */
    private var mGestureDetector: GestureDetector? = null

    /**
     * 画面にフィットさせるために必要な倍率
     */
    private var mFitScale = 1.0f

    /**
     * 左端が画面にフィットしているかどうか
     */
    private var mFitToLeft = true

    /**
     * 右端が画面にフィットしているかどうか
     */
    private var mFitToRight = true

    /**
     * 縦移動で画像を閉じる判定に使う移動幅の制限値
     */
    private val mVerticalCloseLimit: Int

    /**
     * 縦移動で画像を閉じる機能を使うかどうか
     */
    var mUseVerticalClose: Boolean

    /**
     * 次の UP 時に縦移動による close を行うかどうか
     */
    private var mCloseByVerticalMoveOnNextUp = false

    /**
     * Works out the vertical-close limit as 48dp in pixels before initView, then turns on vertical
     * close by default.
     */
    init {

        mVerticalCloseLimit = TkUtil.dipToPixel(context, 48)
        mUseVerticalClose = true

        initView(context, attrs, defStyle)
    }

    /**
     * Steps the zoom to the next preset above the current ratio (example: 1.2 becomes 1.5, 2.0
     * becomes 3.0), and a ratio of 5.0 or more falls back to 1.0; the matrix is rebuilt from
     * scratch, so any pan offset is lost.
     */
    private fun doDoubleTapZooming() {
        var newRatio = 1.0f
        if (mCurRatio < 0.5f) {
            newRatio = 0.5f
        } else if (mCurRatio < 1.0f) {
            newRatio = 1.0f
        } else if (mCurRatio < 1.5f) {
            newRatio = 1.5f
        } else if (mCurRatio < 2.0f) {
            newRatio = 2.0f
        } else if (mCurRatio < 3.0f) {
            newRatio = 3.0f
        } else if (mCurRatio < 5.0f) {
            newRatio = 5.0f
        }

        // 初期位置にすべてクリア
        mMatrix?.reset()

        // 画像サイズとウィンドウサイズを取得
        val b = drawable ?: return
        val imageWidth = b.intrinsicWidth
        val imageHeight = b.intrinsicHeight
        MyLog.d(" image size[$imageWidth,$imageHeight]")
        // Drawables without an intrinsic size report a value of -1, so this stops before any
        // division or placement; by this point the matrix has already been reset.
        if (imageWidth <= 0 || imageHeight <= 0) {
            return
        }

        val windowWidth = this.width
        val windowHeight = this.height
        MyLog.d(" window size[$windowWidth,$windowHeight]")


        // 画像の表示倍率を決定

        mMatrix?.postScale(newRatio, newRatio)
        mCurRatio = newRatio

        // 画像の左上座標を決定
        val newImageWidth = imageWidth * newRatio
        val newImageHeight = imageHeight * newRatio
        // The offset centers the unrotated scaled image (example: width 1000 at ratio 1.5 in a
        // 1080 px view gives (1080 - 1500) / 2 = -210). The rotation after it pivots on the view
        // center, so the image stays centered.
        val offsetX = (windowWidth - newImageWidth).toInt() / 2
        val offsetY = (windowHeight - newImageHeight).toInt() / 2
        mMatrix?.postTranslate(offsetX.toFloat(), offsetY.toFloat())

        // 回転情報に応じて回転させる
        val degrees = when (mRotation) {
            Rotation.Rotation_0 -> 0f
            Rotation.Rotation_90 -> 90f
            Rotation.Rotation_180 -> 180f
            Rotation.Rotation_270 -> 270f
        }
        // Bitmap の回転
        mMatrix?.postRotate(degrees, (windowWidth / 2).toFloat(), (windowHeight / 2).toFloat())


        imageMatrix = mMatrix

        // Reports the new preset ratio, then the end of the scale together with whether the image
        // is now at or below the fit scale.
        mOnScaleListener?.onScale(mCurRatio)
        mOnScaleListener?.onScaleEnd(isSmallInScreen())
    }

    /**
     * 画面内から画像が消えないように座標補正
     */
    private fun fixPositionVisible(matrix: Matrix?) {

        // 移動後の matrix を fix させる
        val fixedMatrix = Matrix(matrix)


        // 画像の現在の表示情報を取得
        val matrixValues = FloatArray(9)
        // The values are read from a copy so that the probe rotation below leaves the real
        // transform alone; every correction is posted onto mMatrix itself.
        fixedMatrix.getValues(matrixValues)
        var x = matrixValues[Matrix.MTRANS_X]
        var y = matrixValues[Matrix.MTRANS_Y]
        var scaleX = matrixValues[Matrix.MSCALE_X]
        var scaleY = matrixValues[Matrix.MSCALE_Y]

        // At 90 and 270 degrees the scale sits in the skew entries and MSCALE_X/Y are near zero.
        // An extra 90-degree turn on the copy moves the scale magnitudes back into those slots,
        // possibly negative, which is why abs is taken next.
        when (mRotation) {
            Rotation.Rotation_90, Rotation.Rotation_270 -> {
                fixedMatrix.postRotate(90f)
                fixedMatrix.getValues(matrixValues)
                scaleX = matrixValues[Matrix.MSCALE_X]
                scaleY = matrixValues[Matrix.MSCALE_Y]
            }
            else -> {}
        }
        val newScaleX = abs(scaleX)
        val newScaleY = abs(scaleY)

        var lastX: Float
        var lastY: Float
        val imageWidth: Int
        val imageHeight: Int

        val b = drawable ?: return
        imageWidth = b.intrinsicWidth
        imageHeight = b.intrinsicHeight

        // Displayed width and height of the image in view pixels, swapped below for sideways
        // rotations so they match the screen axes.
        lastX = imageWidth * newScaleX
        lastY = imageHeight * newScaleY

        when (mRotation) {
            Rotation.Rotation_90, Rotation.Rotation_270 -> {
                // Bitmap が 90度or270度回転するので XY を入れ替え
                val tmp = lastX
                lastX = lastY
                lastY = tmp
            }
            else -> {}
        }

        // ウィンドウサイズを取得
        val windowWidth = this.width
        val windowHeight = this.height
        // Both flags start false on each call and are set only when a horizontal clamp happens
        // below.
        mFitToLeft = false
        mFitToRight = false


        // Rotation about the center moves the image's origin. At 90 and 180 degrees, x is the
        // right edge of the displayed image rather than its left edge, which is why each bound has
        // two forms. do-while(false) is used as a block that can be left with break.
        outer@ do {
            // 横方向の画面外チェック

            // 画像が画面より狭く中央寄せであれば中央に強制表示
            if (mCenteringMode) {

                // Example: rotation 0, displayed width 600, view 1080 gives targetX (1080 - 600) /
                // 2 = 240. At 90 degrees the origin is the right edge, so the target is 600 + 240
                // = 840.
                if (lastX < windowWidth) {
                    val targetX: Int = when (mRotation) {
                        Rotation.Rotation_0, Rotation.Rotation_270 -> {
                            (windowWidth - lastX).toInt() / 2
                        }
                        Rotation.Rotation_90, Rotation.Rotation_180 -> {
                            (lastX + (windowWidth - lastX) / 2).toInt()
                        }
                    }
                    val dx = targetX - x
                    // 移動行列を設定
                    mMatrix?.postTranslate(dx, 0f)

                    // 一回だけ実施
                    break@outer
                }
            }

            // X 座標の上限
            val maxX: Int = if (lastX < windowWidth) {
                when (mRotation) {
                    Rotation.Rotation_0, Rotation.Rotation_270 -> (windowWidth - lastX).toInt()
                    Rotation.Rotation_90, Rotation.Rotation_180 -> windowWidth
                }
            } else {
                when (mRotation) {
                    Rotation.Rotation_0, Rotation.Rotation_270 -> 0
                    Rotation.Rotation_90, Rotation.Rotation_180 -> lastX.toInt()
                }
            }

            // x is updated after a correction so that the lower-bound check below uses the
            // corrected position.
            if (x > maxX) {
                // 上限を超えているので戻す
                mMatrix?.postTranslate(maxX - x, 0f)
                mFitToLeft = true
                x = maxX.toFloat()
            }

            // X 座標の下限
            val minX: Int = if (lastX < windowWidth) {
                when (mRotation) {
                    Rotation.Rotation_0, Rotation.Rotation_270 -> 0
                    Rotation.Rotation_90, Rotation.Rotation_180 -> lastX.toInt()
                }
            } else {
                when (mRotation) {
                    Rotation.Rotation_0, Rotation.Rotation_270 -> (windowWidth - lastX).toInt()
                    Rotation.Rotation_90, Rotation.Rotation_180 -> windowWidth
                }
            }

            if (x < minX) {
                // 下限を下回っているので戻す
                mMatrix?.postTranslate(minX - x, 0f)
                mFitToRight = true
            }
        } while (false)



        // Same scheme vertically: at 180 and 270 degrees, y is the bottom edge of the displayed
        // image.
        outer@ do {
            // 縦方向の画面外チェック

            // 画像が画面より低く中央寄せであれば中央に強制表示
            if (mCenteringMode) {

                if (lastY < windowHeight) {
                    val targetY: Int = when (mRotation) {
                        Rotation.Rotation_0, Rotation.Rotation_90 -> {
                            (windowHeight - lastY).toInt() / 2
                        }
                        Rotation.Rotation_180, Rotation.Rotation_270 -> {
                            (lastY + (windowHeight - lastY) / 2).toInt()
                        }
                    }
                    val dy = targetY - y

                    // During a one-finger drag with vertical close on, the image may stay up to
                    // mVerticalCloseLimit away from center, and only the part beyond that is
                    // corrected. Example: limit 144 px, dragged 200 px down gives dy -200, a
                    // correction of -56, and an offset of 144 that remains.
                    if (mMode == Mode.ONE_POINT && mUseVerticalClose) {

                        if (dy >= mVerticalCloseLimit) {
                            mMatrix?.postTranslate(0f, (dy - mVerticalCloseLimit).toFloat())
                        } else if (dy <= -mVerticalCloseLimit) {
                            mMatrix?.postTranslate(0f, (dy + mVerticalCloseLimit).toFloat())
                        }

                        // Set while the offset has reached the limit and read on the next
                        // ACTION_UP, which may call onVerticalMoved.
                        mCloseByVerticalMoveOnNextUp = (dy >= mVerticalCloseLimit || dy <= -mVerticalCloseLimit)

                        // Reports the vertical offset still needed to center the image, clamped to
                        // plus or minus the limit, so the listener receives a bounded value.
                        mOnMoveListener?.onVerticalMoving(dy.coerceAtLeast(-mVerticalCloseLimit.toFloat()).coerceAtMost(mVerticalCloseLimit.toFloat()))

                    } else {
                        // 移動行列を設定
                        mMatrix?.postTranslate(0f, dy)
                    }
                    break@outer
                }
            }

            // Y 座標の上限
            val maxY: Int = if (lastY < windowHeight) {
                when (mRotation) {
                    Rotation.Rotation_0, Rotation.Rotation_90 -> (windowHeight - lastY).toInt()
                    Rotation.Rotation_180, Rotation.Rotation_270 -> windowHeight
                }
            } else {
                when (mRotation) {
                    Rotation.Rotation_0, Rotation.Rotation_90 -> 0
                    Rotation.Rotation_180, Rotation.Rotation_270 -> lastY.toInt()
                }
            }

            // y is corrected as well so the minY check works on the clamped value.
            if (y > maxY) {
                // 上限を超えているので戻す
                mMatrix?.postTranslate(0f, maxY - y)
                y = maxY.toFloat()
            }

            // Y 座標の下限
            val minY: Int = if (lastY < windowHeight) {
                when (mRotation) {
                    Rotation.Rotation_0, Rotation.Rotation_90 -> 0
                    Rotation.Rotation_180, Rotation.Rotation_270 -> lastY.toInt()
                }
            } else {
                when (mRotation) {
                    Rotation.Rotation_0, Rotation.Rotation_90 -> (windowHeight - lastY).toInt()
                    Rotation.Rotation_180, Rotation.Rotation_270 -> windowHeight
                }
            }

            if (y < minY) {
                // 下限を下回っているので戻す
                mMatrix?.postTranslate(0f, minY - y)
            }
        } while (false)

    }

    /**
     * Straight-line distance between the first two pointers (example: offsets 3 and 4 give 5), or
     * 0 when only one pointer is down.
     */
    private fun getDistance(event: MotionEvent): Float {
        if (event.pointerCount < 2) {
            return 0f
        }

        val x = event.getX(0) - event.getX(1)
        val y = event.getY(0) - event.getY(1)
        return sqrt((x * x + y * y).toDouble()).toFloat()
    }

    /**
     * Attributes are read with a null namespace, so only unprefixed interval, speedDecRatio and
     * inertial in the layout take effect. The matrix scale type is required so that imageMatrix
     * assignments control drawing.
     */
    private fun initView(context: Context, attrs: AttributeSet?, defStyle: Int) {

        // set scaling mode
        scaleType = ScaleType.MATRIX

        if (attrs != null) {
            // inflationにより作成された場合の処理

            mInterval = attrs.getAttributeIntValue(null, "interval", 20)
            mSpeedDecRatio = attrs.getAttributeFloatValue(null, "speedDecRatio", 0.85f)
            mInertial = attrs.getAttributeBooleanValue(null, "inertial", true)
        }

        // set touch listener
        setOnTouchListener(this)

        // set gesture listener
        mGestureDetector = GestureDetector(context, this)


        // The thread started here finds zero speed after its first sleep and ends; onTouch starts
        // a new one when movement begins.
        if (mInertial) {
            startInertialThread()
        }
    }

    /**
     * 2点の中間点を取得
     *
     * @param point 座標格納用インスタンス
     */
    private fun midPoint(point: PointF, event: MotionEvent) {
        // Writes the midpoint of pointers 0 and 1 into the supplied point, so callers can reuse
        // mPrevious or mMid without allocating.
        val x = event.getX(0) + event.getX(1)
        val y = event.getY(0) + event.getY(1)
        point.set(x / 2, y / 2)
    }

    /**
     * 慣性移動時の画面スクロール
     */
    private fun redraw() {

        // Runs on the UI thread through posts from the inertial thread, and does nothing while a
        // finger is down so that the finger keeps control.
        if (mMode != Mode.NONE) {
            // タッチ中なら何もしない
            return
        }

        // カレント座標を更新
        mPrevious.set(mPrevious.x + mSpeed.x, mPrevious.y + mSpeed.y)

        // 移動行列を作成
        mMatrix?.postTranslate(mSpeed.x, mSpeed.y)

        // はみ出し補正
        fixPositionVisible(mMatrix)

        // 速度を更新
        mSpeed.set(mSpeed.x * mSpeedDecRatio, mSpeed.y * mSpeedDecRatio)
        // ... しきい値以下なら速度ゼロ
        if (-1.0f < mSpeed.x && mSpeed.x < 1.0f) {
            mSpeed.x = 0f
        }
        if (-1.0f < mSpeed.y && mSpeed.y < 1.0f) {
            mSpeed.y = 0f
        }

        imageMatrix = mMatrix
    }

    /**
     * Only one inertial thread runs at a time. The thread clears mInertialThread itself when its
     * loop ends, which lets onTouch start another one later.
     */
    private fun startInertialThread() {

        if (mInertialThread != null) {
            return
        }

        val thisView = this

        // create inertial thread( runs background )
        val thread = Thread {

            MyLog.d("MyImageView.InertialThread: start, speed[" + thisView.mSpeed.x + "," + thisView.mSpeed.y + "]")

            // The loop keeps running while a finger is down if speed is nonzero; the posted
            // redraws return early until the mode goes back to NONE.
            while (!mIsDetached) {

                // Sleep
                SystemClock.sleep(mInterval.toLong())

                if (mSpeed.x == 0f && mSpeed.y == 0f) {
                    // 速度ゼロなら慣性スレッド終了
                    break
                }

                // schedule a redraw task
                handler?.post(Runnable {
                    thisView.redraw()
                })
            }

            thisView.mInertialThread = null

            MyLog.d("MyImageView.InertialThread: done, detached[" + mIsDetached + "], speed[" + thisView.mSpeed.x + ","
                    + thisView.mSpeed.y + "]")

        }
        mInertialThread = thread
        thread.start()
    }

    /**
     * The inertial thread sees the flag after its current sleep and exits without posting further
     * steps.
     */
    override fun onDetachedFromWindow() {

        super.onDetachedFromWindow()

        // 慣性スレッドを終了させる
        mIsDetached = true
    }


    fun setOnMoveListener(onMoveListener: OnMoveListener) {
        mOnMoveListener = onMoveListener
    }

    fun setOnClickWithPointListener(onClickWithPointListener: OnClickWithPointListener) {
        mOnClickWithPointListener = onClickWithPointListener
    }

    fun setOnScaleListener(onScaleListener: OnScaleListener) {
        mOnScaleListener = onScaleListener
    }

    fun setOnVerticalMoveListener(onVerticalMoveListener: OnVerticalMoveListener) {
        mOnVerticalMoveListener = onVerticalMoveListener
    }

    /**
     * 回転をリセット
     */
    fun resetRotation() {
        // Changes only the orientation value; the displayed matrix keeps its old rotation until it
        // is rebuilt.
        mRotation = Rotation.Rotation_0
    }

    /**
     * 縦方向の位置を表示可能な範囲に戻す
     */
    fun restoreVerticalPosition() {
        // Setting the mode to NONE first makes fixPositionVisible fully re-center a short image
        // instead of leaving the vertical-close offset in place.
        MyLog.dd("start, mode[$mMode], centeringMode[$mCenteringMode]")

        mMode = Mode.NONE

        fixPositionVisible(mMatrix)
        imageMatrix = mMatrix
    }

    /**
     * Rebuilds the matrix so the whole rotated image fits in the view at 99% of the limiting
     * scale. The result becomes mFitScale, which sets the zoom limits and the small-in-screen
     * test.
     */
    fun fitAndCentering() {

        if (mMatrix == null) {
            return
        }

        // 初期位置にすべてクリア
        mMatrix?.reset()

        // 画像サイズとウィンドウサイズを取得
        val b = drawable ?: return
        val imageWidth = b.intrinsicWidth
        val imageHeight = b.intrinsicHeight
        MyLog.d(" image size[$imageWidth,$imageHeight]")
        if (imageWidth <= 0 || imageHeight <= 0) {
            return
        }

        val windowWidth = this.width
        val windowHeight = this.height
        MyLog.d(" window size[$windowWidth,$windowHeight]")

        // 画像の実サイズを決定
        val realImageWidth: Int
        val realImageHeight: Int
        when (mRotation) {
            Rotation.Rotation_90, Rotation.Rotation_270 -> {
                realImageWidth = imageHeight
                realImageHeight = imageWidth
            }
            else -> {
                realImageWidth = imageWidth
                realImageHeight = imageHeight
            }
        }

        // 画像が画面に収まるように縮小率を計算
        val scaleW = windowWidth.toFloat() / realImageWidth.toFloat() * 0.99f
        val scaleH = windowHeight.toFloat() / realImageHeight.toFloat() * 0.99f
        MyLog.d(" scale[$scaleW,$scaleH]")
        val newRatio = min(scaleW, scaleH)
        mMatrix?.postScale(newRatio, newRatio)
        mFitScale = newRatio
        MyLog.d("fit scale[$newRatio]")
        mCurRatio = newRatio

        // 画像の左上座標を決定
        val newImageWidth = imageWidth * newRatio
        val newImageHeight = imageHeight * newRatio
        // Centering uses the unrotated size because the rotation that follows pivots on the view
        // center.
        val offsetX = (windowWidth - newImageWidth).toInt() / 2
        val offsetY = (windowHeight - newImageHeight).toInt() / 2
        mMatrix?.postTranslate(offsetX.toFloat(), offsetY.toFloat())

        // 回転情報に応じて回転させる
        val degrees = when (mRotation) {
            Rotation.Rotation_0 -> 0f
            Rotation.Rotation_90 -> 90f
            Rotation.Rotation_180 -> 180f
            Rotation.Rotation_270 -> 270f
        }
        // Bitmap の回転
        mMatrix?.postRotate(degrees, (windowWidth / 2).toFloat(), (windowHeight / 2).toFloat())


        imageMatrix = mMatrix
    }

    /**
     * 画像が小さく表示されているかどうかを返す.
     *
     * 現在の倍率がフィット倍率(+閾値)未満の場合
     *
     * @return true: 小さく表示されている
     */
    fun isSmallInScreen(): Boolean {
        // The threshold absorbs float error, so a ratio exactly at the fit scale counts as small.
        // Example: fit 0.5346 and ratio 0.5346 give true.
        return mCurRatio < mFitScale + FIT_THRESHOLD
    }

    /**
     * ダブルタップが実行されたときの処理
     */
    override fun onDoubleTap(e: MotionEvent): Boolean {

        MyLog.d("MyImageView: onDoubleTap")

        // The second tap's later moves are read as zoom drags rather than pans; a short drag ends
        // in doDoubleTapZooming on UP.
        mMode = Mode.DOUBLE_TAP_MOVING
        mTotalMoveDistanceOfThisTime = 0f
        mPrevious.set(e.x, e.y)

        return true
    }

    /**
     * These callbacks report events as not consumed, so the detector returns false and onTouch
     * continues with its own pan and zoom handling.
     */
    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
        return false
    }

    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent) {

    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent) {

    }

    /**
     * シングルタップ確定時のコールバック. 移動量が小さければクリックとして扱う.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {

        // 10dp converted to pixels; the moved distance is the sum of the absolute x and y steps
        // since the last DOWN or POINTER_DOWN.
        val threshold = TkUtil.dipToPixel(context, SINGLE_TAP_MOVE_LIMIT_DIP)

        MyLog.d("MyImageView.onSingleTapConfirmed: [$mTotalMoveDistanceOfThisTime][$threshold]")

        if (mTotalMoveDistanceOfThisTime < threshold) {

            // クリックイベント発生
            performClick()
            // performClick runs the standard click handling, and the listener also receives the
            // tap event with its coordinates.
            mOnClickWithPointListener?.onClick(e)
        }

        return true
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }

    /**
     * The detector gets the event first. When it consumes one, this method returns before the
     * matrix is assigned or onMoveEnd is called.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {


        if (mGestureDetector == null) {
            MyLog.d("MyImageView: null")
        } else {
            // ジェスチャーの検出
            if (mGestureDetector?.onTouchEvent(event) == true) {
                // ジェスチャー側で処理した場合
                MyLog.d("MyImageView: onTouch cancel")
                return true
            }


            val view = v as ImageView

            // Handle touch events here...
            when (event.action and MotionEvent.ACTION_MASK) {

                MotionEvent.ACTION_DOWN -> {

                    MyLog.d("MyImageView: onTouch(Down)")

                    // A new touch stops any inertia and restarts the tap-distance count.
                    mSpeed.set(0f, 0f)
                    mTotalMoveDistanceOfThisTime = 0f
                    mPrevious.set(event.x, event.y)
                    mMode = Mode.ONE_POINT
                }

                MotionEvent.ACTION_POINTER_DOWN -> {

                    MyLog.d("MyImageView: onTouch(PointerDown)")

                    // A second finger replaces the reference point with the midpoint so the image
                    // does not jump. Fingers 10 px apart or less leave the mode unchanged.
                    mPrevious.set(event.x, event.y)
                    mOldDist = getDistance(event)

                    mTotalMoveDistanceOfThisTime = 0f
                    if (mOldDist > 10f) {
                        midPoint(mPrevious, event)
                        mMode = Mode.TWO_POINT
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    // The focus point is the single finger or the pinch midpoint; in NONE, for
                    // example after a POINTER_UP, moves are ignored until the next DOWN.
                    val current = when (mMode) {
                        Mode.ONE_POINT -> {
                            PointF(event.x, event.y)
                        }
                        Mode.TWO_POINT -> {
                            val point = PointF()
                            midPoint(point, event)
                            point
                        }
                        Mode.DOUBLE_TAP_MOVING -> {
                            PointF(event.x, event.y)
                        }
                        Mode.NONE -> {
                            return false
                        }
                    }

                    // Calculate the translation distance
                    val dx = current.x - mPrevious.x
                    val dy = current.y - mPrevious.y


                    // Only one- and two-finger modes pan; during a double-tap drag the finger
                    // movement controls scale instead.
                    when (mMode) {
                        Mode.ONE_POINT, Mode.TWO_POINT -> {
                            // translate
                            mMatrix?.postTranslate(dx, dy)

                            // fix position visible
                            fixPositionVisible(mMatrix)
                        }
                        else -> {}
                    }

                    // ダブルタップロングタッチ移動による総移動距離を加算
                    mTotalMoveDistanceOfThisTime += abs(dx) + abs(dy)


                    when (mMode) {
                        Mode.TWO_POINT, Mode.DOUBLE_TAP_MOVING -> {
                            // 拡縮
                            val additionalScaling: Float
                            val newCurRatio: Float

                            // Pinch ratio is new distance over old (example: 200 px to 300 px
                            // gives 1.5), and the new distance becomes the base for the next
                            // event.
                            if (mMode == Mode.TWO_POINT) {
                                val newDist = getDistance(event)
                                midPoint(mMid, event)
                                additionalScaling = newDist / mOldDist
                                newCurRatio = mCurRatio * additionalScaling
                                mOldDist = newDist
                            } else {
                                // DoubleTapLongTouch の場合

                                val scaleRatio = 0.3f
                                // Each pixel of downward drag scales by 0.3% per event (example:
                                // dy 10 gives 1.03), while dragging up shrinks the image.
                                val offset = (dy * scaleRatio + 100) / 100.0f

                                additionalScaling = offset
                                newCurRatio = mCurRatio * additionalScaling
                            }
                            // 拡縮率の制約
                            val minRatio = min((mFitScale / 2).toDouble(), 0.5)
                            val maxRatio = max((mFitScale * 2).toDouble(), 5.004000186920166)
                            var newScaling = additionalScaling

                            if (newCurRatio < minRatio) {
                                newScaling = (additionalScaling * minRatio / newCurRatio).toFloat()
                                mCurRatio = minRatio.toFloat()
                            } else if (newCurRatio > maxRatio) {
                                newScaling = (additionalScaling * maxRatio / newCurRatio).toFloat()
                                mCurRatio = maxRatio.toFloat()
                            } else {
                                mCurRatio = newCurRatio
                            }

                            if (mMode == Mode.TWO_POINT) {

                                // タッチ位置を中心にスケールさせる
                                mMatrix?.postScale(newScaling, newScaling, mMid.x, mMid.y)

                            } else {
                                // リサイズ中は画面の中心位置を基準にスケールさせる
                                val windowWidth = this.width
                                val windowHeight = this.height

                                // 移動行列を作成
                                mMatrix?.postScale(newScaling, newScaling, (windowWidth / 2).toFloat(), (windowHeight / 2).toFloat())

                                // はみ出し補正
                                fixPositionVisible(mMatrix)
                            }

                            mOnScaleListener?.onScale(mCurRatio)
                        }
                        else -> {}
                    }

                    // The movement of this event becomes the velocity that inertia continues after
                    // release, because UP does not clear it.
                    mSpeed = PointF(current.x - mPrevious.x, current.y - mPrevious.y)



                    if (mInertial) {

                        // 慣性移動処理開始
                        if (mInertialThread == null) {
                            if (mSpeed.x != 0f || mSpeed.y != 0f) {
                                startInertialThread()
                            }
                        }

                    }

                    // 現在座標を次回移動時の基準とする
                    mPrevious.set(current.x, current.y)
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {

                    MyLog.d("MyImageView: onTouch(Up or PointerUp)")

                    if (mMode == Mode.DOUBLE_TAP_MOVING) {

                        MyLog.d("MyImageView: ダブルタップ完了[$mTotalMoveDistanceOfThisTime]")


                        // 一定距離以上移動したなら拡大・縮小を行わない
                        if (mTotalMoveDistanceOfThisTime < TkUtil.dipToPixel(context, SINGLE_TAP_MOVE_LIMIT_DIP)) {
                            doDoubleTapZooming()
                        }

                    } else if (mMode == Mode.ONE_POINT) {

                        MyLog.d("MyImageView: シングルタップ完了[" + mTotalMoveDistanceOfThisTime + "] closeOnNextUp["
                                + mCloseByVerticalMoveOnNextUp + "]")

                        // The flag is true only if the last one-finger move left the short image
                        // at the vertical-close limit.
                        if (mCloseByVerticalMoveOnNextUp) {
                            mOnVerticalMoveListener?.onVerticalMoved()
                        }
                    }


                    // Every UP or POINTER_UP ends the gesture, even when a finger is still down,
                    // and clears the vertical-move indicator and the pending close.
                    mMode = Mode.NONE
                    mCloseByVerticalMoveOnNextUp = false
                    mOnScaleListener?.onScaleEnd(isSmallInScreen())
                    mOnMoveListener?.onVerticalMoving(0f)
                }

                else -> {
                }
            }

            // Perform the transformation
            view.imageMatrix = mMatrix
            // Runs after every event that reaches this point, reporting edge fitting from the last
            // clamp, horizontal speed and the small-in-screen state.
            mOnMoveListener?.onMoveEnd(mFitToLeft, mFitToRight, mSpeed.x, isSmallInScreen())
        }
        return true // indicate event was handled
    }

    /**
     * Steps the orientation one quarter turn counterclockwise; nothing is redrawn until the matrix
     * is rebuilt.
     */
    fun rotateLeft() {
        val newDegrees = when (mRotation) {
            Rotation.Rotation_0 -> {
                Rotation.Rotation_270
            }
            Rotation.Rotation_90 -> {
                Rotation.Rotation_0
            }
            Rotation.Rotation_180 -> {
                Rotation.Rotation_90
            }
            Rotation.Rotation_270 -> {
                Rotation.Rotation_180
            }
        }

        mRotation = newDegrees
        MyLog.d("rotation[" + mRotation + "]")
    }

    /**
     * Steps the orientation one quarter turn clockwise; the displayed image changes only after
     * fitAndCentering or a double-tap zoom.
     */
    fun rotateRight() {
        val newDegrees = when (mRotation) {
            Rotation.Rotation_0 -> {
                Rotation.Rotation_90
            }
            Rotation.Rotation_90 -> {
                Rotation.Rotation_180
            }
            Rotation.Rotation_180 -> {
                Rotation.Rotation_270
            }
            Rotation.Rotation_270 -> {
                Rotation.Rotation_0
            }
        }

        mRotation = newDegrees
        MyLog.d("rotation[" + mRotation + "]")
    }

    /**
     * Quarter turns, which the matrix code applies as clockwise postRotate angles of 0, 90, 180
     * and 270 degrees.
     */
    enum class Rotation {
        Rotation_0,
        Rotation_90,
        Rotation_180,
        Rotation_270
    }


    enum class Mode {
        /**
         * 初期状態.
         *
         * 2点以上押下後UP, 1点押下中の場合もこの状態とする.
         */
        NONE,
        /**
         * 1点押下中
         */
        ONE_POINT,
        /**
         * 2点押下中 => 拡縮・並行移動
         */
        TWO_POINT,
        /**
         * ダブルタップ後ワンタップを維持している間. 拡縮.
         */
        DOUBLE_TAP_MOVING
    }

    /**
     * onMoveEnd is called for each touch event that the gesture detector does not consume, and
     * onVerticalMoving receives 0 on every UP so that any indicator is reset.
     */
    interface OnMoveListener {
        fun onMoveEnd(fitToLeft: Boolean, fitToRight: Boolean, speed: Float, moveThresholdAgainstFit: Boolean)

        /**
         * 縦移動中の制御.
         *
         * @param verticalMoveAlpha 縦方向の移動量. 縦移動で閉じる制限値の範囲内に収められる.
         */
        fun onVerticalMoving(verticalMoveAlpha: Float)
    }

    /**
     * onScale fires with the tracked ratio during zoom, and onScaleEnd fires when a gesture ends
     * or after a double-tap preset zoom.
     */
    interface OnScaleListener {
        fun onScale(scale: Float)

        fun onScaleEnd(smallerThanFit: Boolean)
    }

    /**
     * Called on UP when a one-finger drag has left a short image at the vertical-close limit.
     */
    interface OnVerticalMoveListener {
        fun onVerticalMoved()
    }

    /**
     * Called from onSingleTapConfirmed after performClick, only when the touch moved less than
     * 10dp.
     */
    interface OnClickWithPointListener {

        /**
         * クリック時のコールバック
         *
         * @param e クリック座標を含むイベント
         */
        fun onClick(e: MotionEvent)
    }

    /**
     * FIT_THRESHOLD feeds isSmallInScreen, and SINGLE_TAP_MOVE_LIMIT_DIP decides both tap
     * detection and whether a double-tap drag ends in a preset zoom.
     */
    companion object {

        /**
         * 縦幅 or 横幅がフィットした状態のときの判定用閾値.
         */
        private const val FIT_THRESHOLD = 0.00001f
        private const val MIN_SCALE = 0.5f
        private const val MAX_SCALE = 5.004f

        /**
         * シングルタップ検出時の移動距離制約値(dp)
         */
        private const val SINGLE_TAP_MOVE_LIMIT_DIP = 10f
    }
}
