/*
 * Hosts a pager of ImageViewerFragment pages, one per URL in the JSON parameter from the intent,
 * starting at the selected index. Footer buttons get handler objects built with this activity, and
 * the companion's on...ButtonClick functions act on the current page's image view or on the
 * current URL. The activity must be started with createIntent, because onCreate requires the
 * EXTRA_PARAM string.
 */
package com.fennoria.imageviewer

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.lifecycleScope
import com.fennoria.imageviewer.databinding.ActivityImageViewerBinding
import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.shared_core.util.MediaDownloadDelegate
import java.util.Date
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Shows the images of one post, a page each, with the page dots and the footer buttons: turn
 * left/right, edit, save to the save folder, open in the browser, and the menu.
 */
class ImageViewerActivity : AppCompatActivity() {
    private val logger = MyLogger("[ImageViewer]: ")
    /**
     * Set in onCreate; the companion handlers read both, so they must not run before it.
     */
    lateinit var binding: ActivityImageViewerBinding
    lateinit var param: ImageViewerMediaParam

    /**
     * instantiateItem returns the fragment already made for that position when there is one, so
     * this finds the page on screen instead of making a new one.
     */
    val currentFragment: ImageViewerFragment
        get() = binding.pager.adapter!!.instantiateItem(binding.pager, binding.pager.currentItem) as ImageViewerFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImageViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Throws when the intent lacks the parameter.
        param = ImageViewerMediaParam(JSONObject(intent.getStringExtra(EXTRA_PARAM)!!))
        logger.dd("urls[${param.urls.size}], selected[${param.selectedIndex}]")

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the shown page is resumed; the others
        // stay started.
        binding.pager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = param.urls.size
            // Each page is created from its position alone.
            override fun getItem(position: Int): Fragment = ImageViewerFragment.newInstance(position)
        }
        // Set after the adapter, so the pager can jump to the selected page.
        binding.pager.currentItem = param.selectedIndex
        binding.indicator.setViewPager(binding.pager)
        // Page dots appear only for two or more images.
        binding.indicator.visibility = if (param.urls.size > 1) View.VISIBLE else View.GONE
        binding.editButton.visibility = if (param.enableEditMenu) View.VISIBLE else View.GONE

        binding.turnLeftButton.setOnClickListener(ImageViewerActivityTurnLeftClickHandler(this))
        binding.turnRightButton.setOnClickListener(ImageViewerActivityTurnRightClickHandler(this))
        binding.editButton.setOnClickListener(ImageViewerActivityEditClickHandler(this))
        binding.saveButton.setOnClickListener(ImageViewerActivitySaveClickHandler(this))
        binding.openBrowserButton.setOnClickListener(ImageViewerActivityOpenBrowserClickHandler(this))
        binding.menuButton.setOnClickListener(ImageViewerActivityMenuClickHandler(this))
    }

    /**
     * param.urls and pager positions share indexes.
     */
    fun currentUrl(): String = param.urls[binding.pager.currentItem]

    private fun saveCurrentImage() {
        val url = currentUrl()
        lifecycleScope.launch {
            val message = withContext(Dispatchers.IO) {
                val ext = url.substringAfterLast('.', "jpg").substringBefore('?').takeIf { it.length in 3..4 } ?: "jpg"
                // Runs on the IO dispatcher; the text it returns is the message shown afterwards.
                MediaDownloadDelegate(this@ImageViewerActivity, logger).downloadAndSaveTo(
                    url, if (ext == "png") "image/png" else "image/jpeg", MediaDownloadDelegate.createDisplayName(Date()), ext,
                    object : IOUtil.OnDownloadCallback {
                        // Progress is ignored.
                        override fun onDownloaded(current: Long, total: Long) {}
                    }
                )
            }
            // Shown back on the main thread; if the activity is destroyed first, the coroutine is
            // cancelled and nothing shows.
            Toast.makeText(this@ImageViewerActivity, message, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        private const val EXTRA_PARAM = "IMAGE_VIEWER_MEDIA_PARAM"

        /**
         * The parameter travels as a JSON string and is rebuilt in onCreate.
         */
        fun createIntent(context: Context, param: ImageViewerMediaParam): Intent =
            Intent(context, ImageViewerActivity::class.java).putExtra(EXTRA_PARAM, param.toJson().toString())

        /**
         * Switches the viewer off (so links go to another app, e.g. while Custom Tabs are open) or
         * back on.
         */
        fun setImageViewerActivityEnabledState(context: Context, enabled: Boolean) {
            // DONT_KILL_APP keeps the running process alive while the component state changes.
            context.packageManager.setComponentEnabledSetting(
                ComponentName(context, ImageViewerActivity::class.java),
                if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        }

        /**
         * Both turn handlers rotate the current page's image, then refit and centre it so the
         * turned image stays in view.
         */
        @JvmStatic
        fun onTurnLeftButtonClick(activity: ImageViewerActivity, view: View) = with(activity.currentFragment.binding.myImageView) {
            rotateLeft()
            fitAndCentering()
        }

        @JvmStatic
        fun onTurnRightButtonClick(activity: ImageViewerActivity, view: View) = with(activity.currentFragment.binding.myImageView) {
            rotateRight()
            fitAndCentering()
        }

        @JvmStatic
        fun onEditButtonClick(activity: ImageViewerActivity, view: View) = activity.currentFragment.startEdit()

        @JvmStatic
        fun onSaveButtonClick(activity: ImageViewerActivity, view: View) = activity.saveCurrentImage()

        @JvmStatic
        fun onOpenBrowserButtonClick(activity: ImageViewerActivity, view: View) =
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.param.browseUrl)))

        @JvmStatic
        fun onMenuButtonClick(activity: ImageViewerActivity, view: View) {
            // Labels and actions share one list, so the index of the chosen label is the index of
            // its action.
            val actions = listOf(
                R.string.image_menu_save to { onSaveButtonClick(activity, view) },
                R.string.browser_open_browser_button to { onOpenBrowserButtonClick(activity, view) },
                R.string.write_view_move_to_left to { onTurnLeftButtonClick(activity, view) },
                R.string.write_view_move_to_right to { onTurnRightButtonClick(activity, view) },
            )
            AlertDialog.Builder(activity)
                .setItems(actions.map { activity.getString(it.first) }.toTypedArray()) { _, which -> actions[which].second() }
                .show()
        }
    }
}
