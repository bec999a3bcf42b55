/*
 * Opens ImageViewerActivity through the ActivityProvider taken from Koin, passing two copies of
 * one image URL from TwitterStubServer. It then checks the pager, the touch handling of the
 * current page's image view, the turn and browser buttons, and closing on a tap. The server starts
 * before each test and stops after it, so server.baseUrl is read only between setUp and tearDown.
 * The touch helper builds raw MotionEvents and dispatches them to the view, so gestures reach the
 * view's own touch handling.
 */
package com.fennoria.imageviewer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import com.fennoria.MainScreen
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.ImageViewerMediaParam
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.TwitterStubServer

/** The image viewer with a post's two images from the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ImageViewerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TwitterStubServer()

    @Before
    fun setUp() = server.start(0, Path.of("stubs/seed.json"))

    @After
    fun tearDown() = server.stop()

    private fun <T> waitFor(what: String, value: () -> T?): T = MainScreen.waitFor(what, value = value)

    /** Hands [view] a touch event of fingers at [points], at [time] ms of a gesture begun at [down] ms. */
    private fun touch(view: View, action: Int, down: Long, time: Long, vararg points: Pair<Float, Float>) {
        // Each pointer gets the id equal to its index, so the first pair is pointer 0 and the
        // second is pointer 1, which matches the index packed into ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP below.
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second; pressure = 1f; size = 1f } }
        // All events of one gesture share the same down time, and only time advances. The source
        // is the touchscreen, and meta state, button state, device id, edge flags and flags are
        // all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(down, time, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
    }

    @Test
    fun theViewerPagesTheImagesTurnsOpensTheBrowserAndGoesBackOnTap() {
        val url = server.baseUrl + "/img/sunset-640x480.png"
        // The last argument matches the page the test expects to be current, index 1 of the 2
        // pages.
        val param = ImageViewerMediaParam(arrayOf(url, url), "https://example.com/p/1", 1)
        val intent = GlobalContext.get().get<ActivityProvider>().createImageViewerActivityIntent(context, param)
        val viewer = Robolectric.buildActivity(ImageViewerActivity::class.java, intent).setup().get()

        assertEquals(2, viewer.binding.pager.adapter!!.count)
        assertEquals(1, viewer.binding.pager.currentItem)
        assertEquals(View.VISIBLE, viewer.binding.indicator.visibility)

        val image = viewer.currentFragment.binding.myImageView
        // Gives the view a fixed 1080x1920 size before a 200x100 bitmap is fitted, so the fitting
        // starts from known bounds.
        image.layout(0, 0, 1080, 1920)
        image.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888))
        image.fitAndCentering()

        // a drag down past the close limit that turns into a pinch closes nothing, then or on a later tap
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        touch(image, MotionEvent.ACTION_DOWN, 0, 0, 540f to 900f)
        // The first finger moves 300 px down in 50 ms (900 to 1200).
        touch(image, MotionEvent.ACTION_MOVE, 0, 50, 540f to 1200f)
        // At 100 ms a second finger lands 200 px below the first. At 150 ms the fingers are 400 px
        // apart (1100 to 1500), which widens the gesture into a pinch.
        touch(image, MotionEvent.ACTION_POINTER_DOWN or second, 0, 100, 540f to 1200f, 540f to 1400f)
        touch(image, MotionEvent.ACTION_MOVE, 0, 150, 540f to 1100f, 540f to 1500f)
        touch(image, MotionEvent.ACTION_POINTER_UP or second, 0, 200, 540f to 1100f, 540f to 1500f)
        touch(image, MotionEvent.ACTION_UP, 0, 250, 540f to 1100f)
        // A new gesture 2000 ms later with no movement is a plain tap, and the assertion after it
        // shows that this tap does not close the viewer either.
        touch(image, MotionEvent.ACTION_DOWN, 2000, 2000, 540f to 900f)
        touch(image, MotionEvent.ACTION_UP, 2000, 2050, 540f to 900f)
        assertFalse(viewer.isFinishing)
        // Refitting first means the matrix compared below is the fitted one, not whatever the
        // pinch left.
        image.fitAndCentering()
        // Matrix(...) copies the values, so later changes to the view's matrix do not change
        // before.
        val before = Matrix(image.imageMatrix)
        viewer.binding.turnRightButton.performClick()
        assertNotEquals(before, image.imageMatrix)

        viewer.binding.openBrowserButton.performClick()
        val browser = shadowOf(viewer).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/p/1", browser.action to browser.dataString)

        // performClick calls the click listener directly, with no touch sequence, and this is what
        // finishes the viewer.
        image.performClick()
        assertTrue(viewer.isFinishing)
    }
}
