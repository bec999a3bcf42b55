/*
 * Hosts an image picker: a folder list fragment sits at the root, and myChangeFragment pushes
 * further screens onto the back stack. The activity holds the selected URIs and the current folder
 * name, and updateViews rebuilds the title counter and the OK button state from them. OK returns
 * the selection with RESULT_OK; cancel, or back from the root, finishes without setting a result.
 */
package com.fennoria.gallery

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.fennoria.gallery.databinding.ActivityGalleryImagePickerBinding
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.util.MemoryUsageUtil

import jp.quasatro.util.MyLogger

import org.koin.android.ext.android.inject

class GalleryImagePickerActivity : AppCompatActivity() {
    /**
     * Selected URIs in selection order; its size drives the title counter and the OK button, and
     * onOkClick returns its contents.
     */
    val mSelectedUriList = ArrayList<Uri>()
    var mCurrentFolderName: String? = null
    private lateinit var binding: ActivityGalleryImagePickerBinding
    private val sharedUtilProvider by inject<SharedUtilProvider>()

    var mImageSelectMax = IMAGE_SELECT_MAX_DEFAULT

    /**
     * The title switches to the folder name and the up arrow appears. The transaction goes on the
     * back stack, so back or up returns to the previous screen with the reverse slide.
     */
    fun myChangeFragment(fragment: Fragment, name: String) {
        logger.dd("[$name]")
        updateViews(name)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_right_exit
            )
            .replace(R.id.mainContent, fragment)
            .addToBackStack(null)
            .commit()
    }

    override fun onBackPressed() {
        // A non-empty stack means a folder screen is showing, so popping it restores the default
        // title and hides the up arrow. With an empty stack, super finishes the activity, leaving
        // RESULT_CANCELED.
        if (supportFragmentManager.backStackEntryCount > 0) {
            updateViews(null)

            supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            supportActionBar!!.setHomeButtonEnabled(false)
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so the inflated views use it. It has no
        // window action bar: the screen's own toolbar is set as the action bar below.
        sharedUtilProvider.setTheme(this, ThemeType.NO_ACTION_BAR)
        super.onCreate(savedInstanceState)

        binding = ActivityGalleryImagePickerBinding.inflate(layoutInflater)
        val rootView = binding.root
        setContentView(rootView)

        logger.dd("start")

        MemoryUsageUtil.dumpMemoryUsageLog(logger)

        // Toolbar
        setSupportActionBar(binding.toolbar1)

        // 選択数上限値を取得
        mImageSelectMax = intent.getIntExtra("IMAGE_SELECT_MAX", IMAGE_SELECT_MAX_DEFAULT)

        binding.okButton.setOnClickListener(ImagePickerActivityOkClickListener(this))
        binding.cancelButton.setOnClickListener(ImagePickerActivityCancelClickListener(this))

        updateViews(null)

        // 初期フラグメント
        val primaryFragment = GalleryFolderPickerFragment()
        // Not added to the back stack, so back from this screen closes the picker.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.mainContent, primaryFragment)
            .commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow behaves exactly like back.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Needs binding, so it can run only after onCreate inflates it. Null selects the default
     * title; for example, folder "Camera" with two URIs selected and the default limit gives
     * "Camera [2/4]".
     */
    fun updateViews(mCurrentFolderName: String?) {
        this.mCurrentFolderName = mCurrentFolderName

        var title = mCurrentFolderName ?: getString(R.string.title_activity_gallery_image_picker)

        val count = mSelectedUriList.size

        title += " [$count/$mImageSelectMax]"
        setTitle(title)

        // okのenabledを更新
        binding.okButton.setEnabled(count > 0)
    }

    companion object {
        @JvmStatic
        fun onOkClick(activity: GalleryImagePickerActivity, view: View) = with(activity) {
            // 選択結果を返す
            val selectedUriList = ArrayList<String>()
            // URIs go back as strings, in selection order, under SELECTED_URI_LIST.
            for (uri in mSelectedUriList) {
                selectedUriList.add(uri.toString())
            }
            val intent = Intent()
            intent.putStringArrayListExtra("SELECTED_URI_LIST", selectedUriList)
            setResult(RESULT_OK, intent)
            finish()
        }

        @JvmStatic
        fun onCancelClick(activity: GalleryImagePickerActivity, view: View) = with(activity) {
            // Cancel closes the picker, and no result is set here. The default result is
            // RESULT_CANCELED.
            finish()
        }

        // 選択数のデフォルト
        private const val IMAGE_SELECT_MAX_DEFAULT = 4

        // 画像数の上限
        const val IMAGE_COUNT_MAX = 1000
    }

    private val logger = MyLogger("[Gallery]: ")
}
