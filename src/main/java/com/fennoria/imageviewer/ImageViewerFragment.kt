/*
 * Shows one image from the host viewer's URL list, picked by the "index" argument, and connects
 * the image view's tap, vertical move and scale callbacks to the host ImageViewerActivity. That
 * activity supplies the URL list, the optional video entities, the current URL and the footer
 * toolbar, so this fragment only works while attached to it. Create it with newInstance, so the
 * index argument exists before onCreateView reads it. The click handler and the edit result
 * handler are objects built with this fragment. The companion holds the @JvmStatic tap and
 * edit-result functions.
 */
package com.fennoria.imageviewer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import coil.load
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.imageviewer.databinding.FragmentImageViewerBinding
import jp.quasatro.ui.MyImageView

/**
 * One page of the viewer: the zoomable image, its title (page of pages) and zoom rate. A tap goes
 * back or shows/hides the footer, a vertical swipe closes, as the gesture settings say.
 */
class ImageViewerFragment : Fragment() {
    lateinit var binding: FragmentImageViewerBinding

    /**
     * This is a getter, not a stored field. Each read casts the current activity, so it throws if
     * the fragment is detached or hosted by another activity type.
     */
    private val viewerActivity get() = requireActivity() as ImageViewerActivity
    /**
     * This throws when no arguments were set. A bundle that lacks the key reads as 0.
     */
    private val index get() = requireArguments().getInt("index")

    /**
     * The launcher is registered in a property initializer, which runs at construction. That is
     * before the fragment is created, as the result API requires.
     */
    private val editLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ImageViewerFragmentResultHandler(this))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentImageViewerBinding.inflate(inflater, container, false)
        val param = viewerActivity.param
        // The title counts from 1: index 2 of 5 URLs shows "3/5".
        binding.titleText.text = "${index + 1}/${param.urls.size}"
        // getOrNull stops a shorter or null list of video entities from throwing. The mark shows
        // only when an entry exists at this index.
        binding.videoMark.visibility = if (param.videoEntities?.getOrNull(index) != null) View.VISIBLE else View.GONE
        // The index must lie within urls, or this throws.
        showImage(Uri.parse(param.urls[index]))

        val prefs = PrefUtil.sharedPreferences
        binding.myImageView.setOnClickListener(ImageViewerFragmentClickHandler(this))
        // Vertical close is on when the preference was never saved.
        binding.myImageView.mUseVerticalClose = prefs.getBoolean(Pref.KEY_IMAGE_VIEWER_VERTICAL_SWIPE_TO_CLOSE, true)
        binding.myImageView.setOnVerticalMoveListener(object : MyImageView.OnVerticalMoveListener {
            // A vertical move finishes the whole viewer activity, not just this page.
            override fun onVerticalMoved() = requireActivity().finish()
        })
        binding.myImageView.setOnScaleListener(object : MyImageView.OnScaleListener {
            override fun onScale(scale: Float) {
                // The percentage is truncated: a scale of 1.256 shows "125%".
                binding.scaleText.text = "${(scale * 100).toInt()}%"
            }
            override fun onScaleEnd(smallerThanFit: Boolean) {}
        })
        return binding.root
    }

    private fun showImage(uri: Uri) {
        // The wait bar is hidden on both error and success, so a failed load does not leave it
        // showing.
        binding.waitBar.visibility = View.VISIBLE
        binding.myImageView.load(uri) {
            listener(onError = { _, _ -> binding.waitBar.visibility = View.GONE }, onSuccess = { _, _ -> binding.waitBar.visibility = View.GONE })
        }
    }

    /**
     * Hands the image to an editor app; the edited image comes back to onActivityResultReceived.
     */
    fun startEdit() {
        // The image edited is the activity's current URL, not this page's own index URL. The read
        // flag lets the chosen editor open that URI.
        val intent = Intent(Intent.ACTION_EDIT).setDataAndType(Uri.parse(viewerActivity.currentUrl()), "image/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // With a null chooser title, the system's default title is used.
        editLauncher.launch(Intent.createChooser(intent, null))
    }

    companion object {
        fun newInstance(index: Int) = ImageViewerFragment().apply { arguments = bundleOf("index" to index) }

        @JvmStatic
        fun onViewClick(fragment: ImageViewerFragment, view: View) {
            // Without the preference saved, a tap closes the viewer.
            if (PrefUtil.sharedPreferences.getBoolean(Pref.KEY_IMAGE_VIEWER_BACK_ON_TAP, true)) {
                fragment.requireActivity().finish()
            } else {
                val footer = fragment.viewerActivity.binding.footerToolbar
                // The tap toggles the host activity's footer toolbar between shown and gone.
                footer.visibility = if (footer.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }

        /**
         * The edited image replaces the page's and is the viewer's result.
         */
        @JvmStatic
        fun onActivityResultReceived(fragment: ImageViewerFragment, result: ActivityResult) {
            // A result without a data URI is ignored whatever its code. After that, any code other
            // than RESULT_OK is ignored too.
            val uri = result.data?.data ?: return
            if (result.resultCode != Activity.RESULT_OK) return
            fragment.showImage(uri)
            // The viewer's caller gets the edited URI as the result data, with RESULT_OK.
            fragment.requireActivity().setResult(Activity.RESULT_OK, Intent().setData(uri))
        }
    }
}
