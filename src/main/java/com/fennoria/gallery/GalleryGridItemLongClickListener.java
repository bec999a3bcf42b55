/*
 * Forwards each long press on a grid item to the fragment's static long-press handler, along with
 * the grid and fragment captured at construction.
 */
package com.fennoria.gallery;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

public final class GalleryGridItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final GalleryImagePickerFragment fragment;
    public final GridView gridView;

    public GalleryGridItemLongClickListener(GridView gridView, GalleryImagePickerFragment fragment) {
        this.gridView = gridView;
        this.fragment = fragment;
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        // The handler's boolean goes straight back to AdapterView, which reads true as meaning the
        // long press was consumed.
        return GalleryImagePickerFragment.onGridItemLongClick(gridView, fragment, adapterView, view, position, id);
    }
}
