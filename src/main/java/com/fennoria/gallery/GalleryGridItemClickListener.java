/*
 * Forwards each tap on a grid item to the fragment's static item-click handler, along with the
 * grid and fragment captured at construction and the standard item-click arguments.
 */
package com.fennoria.gallery;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

public final class GalleryGridItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Both references are set once in the constructor and never change afterwards.
     */
    public final GalleryImagePickerFragment fragment;
    public final GridView gridView;

    public GalleryGridItemClickListener(GridView gridView, GalleryImagePickerFragment fragment) {
        this.gridView = gridView;
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        GalleryImagePickerFragment.onGridItemClick(gridView, fragment, adapterView, view, position, id);
    }
}
