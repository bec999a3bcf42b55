/*
 * Shows a grid of device images from MediaStore, newest first and capped at 1000, optionally
 * limited to one bucket, and lets the user toggle selection or long-press to preview. onCreate
 * reads the bucket id from the arguments, then onViewCreated starts GalleryImageQueryUseCase,
 * which queries off the main thread and then installs an ImageListAdapter on the grid. The adapter
 * and the companion click handlers share selection state through the host
 * GalleryImagePickerActivity's mSelectedUriList, so the fragment must be hosted by that activity.
 * Thumbnails load asynchronously per cell through GalleryImageLoadUseCase.
 */
package com.fennoria.gallery

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.BaseColumns
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope

import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawable
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.ImageViewerMediaParam

import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.android.ext.android.inject

class GalleryImagePickerFragment : Fragment() {

    /**
     * Null means no bucket filter, so the query returns images from every bucket; read later by
     * GalleryImageQueryUseCase when building the selection.
     */
    private var mBucketId: String? = null

    private val activityProvider: ActivityProvider by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Missing arguments or a missing "bucket_id" key both leave mBucketId null.
            mBucketId = it.getString("bucket_id")
        }
        MyLog.d("GalleryImagePickerFragment.onCreate: bucket_id[$mBucketId]")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_gallery_image_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        MyLog.dd("bucket_id[$mBucketId]")

        // 画像リストのクエリ（バックグラウンド処理）
        GalleryImageQueryUseCase(this).start()


        // UIリソースの初期化
        val gridView = requireView().findViewById<View>(R.id.myGridView) as GridView
        // Grid items exist only after the background query sets the adapter, so by the time an
        // item can be clicked the handlers' cast of gridView.adapter to ImageListAdapter holds.
        gridView.setOnItemClickListener(GalleryGridItemClickListener(gridView, this))
        gridView.setOnItemLongClickListener(GalleryGridItemLongClickListener(gridView, this))

        // The grid background follows the current theme, chosen once when the view is created.
        gridView.setBackgroundResource(when (Theme.currentTheme.isLightTheme) {
            true -> R.color.my_primary_material_light
            else -> R.color.my_primary_material_dark
        })
    }

    companion object {
        @JvmStatic
        fun onGridItemClick(gridView: GridView, fragment: GalleryImagePickerFragment, parent: AdapterView<*>, view: View, position: Int, id: Long) { with(fragment) {
            // 選択チェック状態を操作し、取得した現在の画像に対する処理を呼び出す
            val adapter = gridView.adapter as ImageListAdapter
            // Position indexes mUriList directly; the adapter's getItem and getItemId return the
            // position rather than the Uri.
            val uri = adapter.mUriList[position]

            // アクティビティに対する処理を呼び出す
            val activity = activity as GalleryImagePickerActivity? ?: return

            // Tapping toggles selection, but adding is capped: with mImageSelectMax 3 and three
            // already selected, tapping an unselected image changes nothing, while tapping a
            // selected one drops the count to 2.
            if (activity.mSelectedUriList.contains(uri)) {
                // 選択済みの場合はunselect
                activity.mSelectedUriList.remove(uri)
            } else {
                if (activity.mSelectedUriList.size < activity.mImageSelectMax) {
                    // 未選択かつ制限内の場合は新規選択
                    activity.mSelectedUriList.add(uri)
                }
            }


            // チェック状態の描画更新
            activity.updateViews(activity.mCurrentFolderName)
            // Forces getView to rerun for visible cells so check marks and backgrounds match the
            // updated list.
            adapter.notifyDataSetChanged()
        } }

        @JvmStatic
        fun onGridItemLongClick(gridView: GridView, fragment: GalleryImagePickerFragment, parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean { with(fragment) {
            val adapter = gridView.adapter as ImageListAdapter
            val uri = adapter.mUriList[position]

            // プレビュー表示
            startActivity(activityProvider.createImageViewerActivityIntent(
                requireActivity(),
                ImageViewerMediaParam(uri.toString())
            ))
            // Returning true consumes the long press so the item click does not also fire and
            // toggle selection.
            return true
        } }
    }

    class GalleryImageQueryUseCase(
        private val fragment: GalleryImagePickerFragment
    ) {

        /**
         * Returns null when the fragment has no activity or the resolver gives no cursor, and an
         * empty list when the query matches no rows; start() treats null as an error.
         */
        fun loadInBackground(): ArrayList<Uri>? {
            val startTime = System.currentTimeMillis()

            MyLog.dd("bucket_id[${fragment.mBucketId}]")

            val selection: String? = if (fragment.mBucketId != null) {
                "bucket_id = ?"
            } else {
                null
            }
            // Selection and its argument are built from the same nullable id, so either both are
            // set or both are null and no WHERE clause is applied.
            val selectionArgs: Array<String>? = fragment.mBucketId?.let { arrayOf(it) }

            val context = fragment.activity ?: run {
                MyLog.ww("activity is null")
                return null
            }

            val projection = arrayOf(BaseColumns._ID)
            // Only _ID is fetched because each row is turned into a content Uri; sorting by
            // DATE_MODIFIED descending means the 1000-row cap keeps the most recently modified
            // images.
            val cursor = context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                "${MediaStore.Images.Media.DATE_MODIFIED} DESC"
            ) ?: run {
                MyLog.ee("cursor is null: selection[$selection]")
                return null
            }

            // use closes the cursor even if loadUriList throws, e.g. from getColumnIndexOrThrow.
            cursor.use {
                return loadUriList(cursor, startTime)
            }
        }

        private fun loadUriList(
            cursor: Cursor,
            startTime: Long
        ): ArrayList<Uri> {
            // moveToFirst is false for an empty result, which is why the do-while below can assume
            // a current row.
            if (!cursor.moveToFirst()) {
                return ArrayList()
            }

            // 最大1000件まで
            val uriList = ArrayList<Uri>(1000)
            var count = 0
            // The count check comes before moveToNext, so at most 1000 rows are read: with 1500
            // rows the loop stops once count reaches 1000, and with 3 rows it ends when moveToNext
            // returns false at count 3.
            do {

                val fileId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID))
                // Appending the row id to the external images Uri yields the per-image content Uri
                // used for thumbnails, selection and preview.
                val targetUri =
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fileId)
                uriList.add(targetUri)

                count += 1

            } while (count < 1000 && cursor.moveToNext())

            MyLog.iiWithElapsedTime("found $count images in {elapsed}ms", startTime)

            return uriList
        }

        fun start() {
            // The coroutine is tied to the fragment's lifecycle and resumes on the main thread
            // after withContext, so the view and adapter are touched on the UI thread.
            fragment.lifecycleScope.launch {

                val uriList = withContext(Dispatchers.Default) {
                    loadInBackground()
                } ?: run {
                    MyLog.ee("invalid situation")
                    return@launch
                }

                MyLog.dd("uriList[${uriList.size}]")

                // 結果をUIへ反映させる
                val view = fragment.view ?: run {
                    MyLog.ww("invalid view")
                    return@launch
                }
                val imageView = view.findViewById<View>(R.id.myGridView) as GridView
                val activity = fragment.activity ?: run {
                    return@launch
                }
                // Thumbnail loads use the activity's lifecycleScope rather than the fragment's, so
                // they run until the activity is destroyed.
                imageView.adapter =
                    ImageListAdapter(activity, activity.lifecycleScope, uriList)
            }
        }

    }

    class ImageListAdapter(
        private val mActivity: Activity,
        private val lifecycleScope: LifecycleCoroutineScope,
        val mUriList: ArrayList<Uri>
    ) : BaseAdapter() {
        private val mContentResolver: ContentResolver = mActivity.contentResolver

        override fun getCount(): Int = mUriList.size

        /**
         * Returns the position, not the Uri; callers read mUriList themselves.
         */
        override fun getItem(position: Int): Any = position

        override fun getItemId(position: Int): Long = position.toLong()

        inner class ViewHolder {
            var imageView: ImageView? = null
            var checkMark: ImageView? = null
        }

        @SuppressLint("InflateParams")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            // ViewHolder
            val view: View
            val holder: ViewHolder
            // Standard view recycling: a new cell is inflated only when none is offered, and the
            // holder is kept in the view tag so recycled cells skip findViewById.
            if (convertView == null) {
                val inflater = mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.gallery_image_picker_item, null)
                holder = ViewHolder()
                holder.imageView = view.findViewById<View>(R.id.imageView) as ImageView
                holder.checkMark = view.findViewById<View>(R.id.checkMark) as ImageView
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }

            // Every cell is forced to a fixed 95dp square, converted to pixels for the current
            // density.
            val thumbnailWidth = TkUtil.dipToPixel(mActivity, 95)
            val thumbnailHeight = TkUtil.dipToPixel(mActivity, 95)
            val param = AbsListView.LayoutParams(thumbnailWidth, thumbnailHeight)
            view.layoutParams = param

            val uri = mUriList[position]
            val imageView = holder.imageView!!

            // The image view's tag stores the Uri string it is showing; a recycled cell bound to a
            // different Uri is cleared and hidden so it does not flash the old image, and a new
            // load starts, while the same Uri skips reloading.
            if (imageView.tag == null || imageView.tag as String != uri.toString()) {
                imageView.visibility = View.INVISIBLE
                imageView.tag = uri.toString()
                imageView.setImageBitmap(null)

                // 非同期ロード処理を開始
                GalleryImageLoadUseCase(
                    lifecycleScope,
                    mContentResolver,
                    imageView,
                    uri,
                    thumbnailWidth,
                    thumbnailHeight
                ).start()
            }

            // 選択状態チェック
            val selected = (mActivity as GalleryImagePickerActivity).mSelectedUriList.contains(uri)
            val bgColor: TPColor
            // Selection is read from the host activity's list on every bind, so a
            // notifyDataSetChanged after toggling is enough to redraw the mark.
            if (selected) {
                holder.checkMark!!.visibility = View.VISIBLE
                holder.checkMark!!.setImageDrawable(TPIcons.galleryImageSelected.toDrawable(mActivity))
                bgColor = TPColor.COLOR_SKYBLUE
            } else {
                holder.checkMark!!.visibility = View.GONE
                bgColor = TPColor.COLOR_TRANSPARENT
            }

            // The selection colour is applied as the image view's background, transparent when not
            // selected.
            imageView.setBackgroundColor(bgColor.value)
            return view
        }


    }
}
