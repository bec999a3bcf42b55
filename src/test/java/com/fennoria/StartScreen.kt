/*
 * One JUnit test drives the start. It points twitter4j at the Twitter stub server through system
 * properties, makes sure an account is logged in, and builds the main activity through its full
 * Robolectric lifecycle. It then passes the main window and each showing dialog to show. show lays
 * out a window that has no size yet, gathers the texts of visible views depth-first, renders it to
 * a PNG and prints both.
 */
package com.fennoria

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import java.io.File
import java.nio.file.Paths
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.MastodonStubServer
import stubserver.TwitterStubServer

/**
 * The README's start command (mvn -q -B test -Dtest=StartScreen -Dstart=true): starts the
 * stand-in servers, runs the main screen on Robolectric, prints the texts of each window on screen
 * and writes a picture of each to target/screens/. Skipped without -Dstart=true.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    @Test
    fun start() {
        // assumeTrue marks the test as skipped, not failed, when the property is absent.
        assumeTrue("the start runs with -Dstart=true", System.getProperty("start") == "true")
        val seed = Paths.get("stubs/seed.json")
        val twitter = TwitterStubServer().apply { start(0, seed) }
        val mastodon = MastodonStubServer().apply { start(0, seed) }
        val base = twitter.baseUrl
        // twitter4j reads its endpoints from these properties, so REST and OAuth calls reach the
        // stub server. They are set before the activity is built.
        mapOf(
            "twitter4j.restBaseURL" to "$base/1.1/",
            "twitter4j.v2.restBaseURL" to "$base/2/",
            "twitter4j.oauth.requestTokenURL" to "$base/oauth/request_token",
            "twitter4j.oauth.authorizationURL" to "$base/oauth/authorize",
            "twitter4j.oauth.authenticationURL" to "$base/oauth/authenticate",
            "twitter4j.oauth.accessTokenURL" to "$base/oauth/access_token",
            "twitter4j.oauth2.tokenURL" to "$base/oauth2/token",
        ).forEach { (key, value) -> System.setProperty(key, value) }
        // The Mastodon server is printed without its scheme, the form an instance name takes.
        println("Twitter stand-in: $base, Mastodon stand-in: instance ${mastodon.baseUrl.substringAfter("://")}")

        // seed user alice, saved through the program's own account store
        val context = RuntimeEnvironment.getApplication()
        // The account is added only when the provider reports no login, so an account already
        // stored is left alone.
        if (!GlobalContext.get().get<AccountProvider>().isAlreadyLogin()) {
            val alice = AccountId(1001)
            AccountRepositoryImpl(context).addNewAccount(alice, ScreenName("alice"), InstanceName.twitter, "1001-alice-token", "alice-secret", "")
            GlobalContext.get().get<AccountProvider>().saveCurrentAccountToSharedPreferences(
                alice, ScreenNameWIN(ScreenName("alice"), InstanceName.twitter), "1001-alice-token", "alice-secret", ""
            )
        }

        try {
            // setup() runs create, start, postCreate, resume and visible, so the screen is fully
            // shown before it is read.
            val activity = Robolectric.buildActivity(FennoRia::class.java).setup().get()
            val adapter = activity.binding.pager.adapter!!
            println("tabs: " + (0 until adapter.count).joinToString(" | ") { adapter.getPageTitle(it).toString() })
            show("main", activity.window.decorView)
            // getShownDialogs also lists dialogs already dismissed, hence the isShowing filter.
            // Dialog names count from 1.
            ShadowDialog.getShownDialogs().filter(Dialog::isShowing).forEachIndexed { i, dialog ->
                show("dialog${i + 1}", dialog.window!!.decorView)
            }
        } finally {
            // Stopping in finally also frees both servers when building or showing the screen
            // fails.
            twitter.stop()
            mastodon.stop()
        }
    }

    /** Prints the texts of a window's views and writes its picture. */
    private fun show(name: String, root: View) {
        // A window never laid out has width zero, and createBitmap needs a non-zero size. It is
        // measured at most at display size and laid out at its measured size.
        if (root.width == 0) {
            val metrics = root.resources.displayMetrics
            root.measure(
                View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST)
            )
            root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        }
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            // An invisible or gone view hides its whole subtree, so its children are not visited.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(root)
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== window $name (${root.width}x${root.height}, ${file.path})")
        texts.forEach { println("  $it") }
    }
}
