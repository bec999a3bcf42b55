/*
 * Lists image folders for picking. onCreateView runs loadFolders on the IO dispatcher, then sets a
 * FolderAdapter on the list back on the main thread. loadFolders groups MediaStore images by
 * bucket in one query sorted newest first, so each folder's first row supplies its name and
 * thumbnail. A tap hands the bucket id to a new GalleryImagePickerFragment through the hosting
 * GalleryImagePickerActivity.
 */
package com.fennoria.gallery

import android.content.ContentUris
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.fennoria.gallery.databinding.FragmentGalleryFolderPickerBinding
import com.fennoria.gallery.databinding.ListRowGalleryFolderPickerBinding
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The image folders (MediaStore buckets), newest first, each with its newest image and its count.
 * A pick opens the folder's images in GalleryImagePickerFragment.
 */
class GalleryFolderPickerFragment : Fragment() {

    /**
     * count is mutable because loadFolders adds one for each image while scanning.
     */
    class Folder(val bucketId: String, val name: String, val thumbnailUri: Uri, var count: Int)

    private val logger = MyLogger("[GalleryFolder]: ")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentGalleryFolderPickerBinding.inflate(inflater, container, false)
        /**
         * The empty view shows until the adapter is set, and stays when no folder was found.
         */
        binding.list.emptyView = binding.empty
        binding.list.setOnItemClickListener { parent, _, position, _ ->
            val folder = parent.getItemAtPosition(position) as Folder
            val fragment = GalleryImagePickerFragment().apply { arguments = bundleOf("bucket_id" to folder.bucketId) }
            (activity as GalleryImagePickerActivity).myChangeFragment(fragment, folder.name)
        }
        /**
         * Runs in the fragment's lifecycleScope, so the result is dropped if the fragment is
         * destroyed before the query ends.
         */
        lifecycleScope.launch {
            val folders = withContext(Dispatchers.IO) { loadFolders() }
            logger.dd("folders[${folders.size}]")
            binding.list.adapter = FolderAdapter(folders)
        }
        return binding.root
    }

    private fun loadFolders(): List<Folder> {
        // LinkedHashMap keeps buckets in first-seen order, which with the DESC sort means newest
        // image first.
        val folders = LinkedHashMap<String, Folder>()
        val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        requireContext().contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, "${MediaStore.Images.Media.DATE_MODIFIED} DESC"
        )?.use { c ->
            while (c.moveToNext()) {
                // Rows without a bucket id are skipped and counted in no folder.
                val bucketId = c.getString(1) ?: continue
                // getOrPut creates the folder only on the bucket's first, newest row, so that
                // row's image becomes the thumbnail; every row then adds one to count. E.g. rows
                // A, B, A give A with count 2 and the first row's image, then B with count 1.
                folders.getOrPut(bucketId) {
                    Folder(bucketId, c.getString(2) ?: "", ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)), 0)
                }.count++
            }
        }
        return folders.values.toList()
    }

    private inner class FolderAdapter(folders: List<Folder>) : ArrayAdapter<Folder>(requireContext(), 0, folders) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView?.let { ListRowGalleryFolderPickerBinding.bind(it) }
                ?: ListRowGalleryFolderPickerBinding.inflate(layoutInflater, parent, false)
            val folder = getItem(position)!!
            row.folderName.text = folder.name
            row.photoCount.text = folder.count.toString()
            // The tag holds the URI already loading, so a recycled row showing the same folder
            // starts no second load.
            if (row.imageView.tag != folder.thumbnailUri.toString()) {
                row.imageView.tag = folder.thumbnailUri.toString()
                // Thumbnails are requested as a 64dp square, converted to pixels.
                val size = TkUtil.dipToPixel(context, 64)
                GalleryImageLoadUseCase(lifecycleScope, context.contentResolver, row.imageView, folder.thumbnailUri, size, size).start()
            }
            return row.root
        }
    }
}
