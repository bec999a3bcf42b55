/*
 * Redraws a RecyclerView adapter when an emoji finishes loading; the adapter is held weakly and
 * can be swapped through setAdapter. A TimelineAdapter gets its dedicated redraw and keeps each
 * animated drawable. Any other adapter only gets notifyDataSetChanged, and animated drawables are
 * not passed to it.
 */
package com.fennoria.core.ui

import android.graphics.drawable.Drawable

import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView

import com.fennoria.timeline_renderer_api.TimelineAdapter

import java.lang.ref.WeakReference

class EmojiImageGetterForRowAdapter(
    activity: ComponentActivity,
    adapter: RecyclerView.Adapter<*>
) : EmojiImageGetterBase(activity) {
    private var mAdapterRef: WeakReference<RecyclerView.Adapter<*>> = WeakReference(adapter)

    override fun onAfterLoaded(animated: Boolean) {
        // Skips the redraw when no bitmap was obtained.
        if (animated) {
            val adapter = mAdapterRef.get()
            if (adapter is TimelineAdapter) {
                adapter.notifyDataSetChangedForEmojiRedrawing()
            } else {
                adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onAnimationDrawableCreated(drawable: Drawable) {
        val adapter = mAdapterRef.get()
        if (adapter is TimelineAdapter) {
            adapter.storeAnimationDrawable(drawable)
        }
    }

    fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        mAdapterRef = WeakReference(adapter)
    }
}
