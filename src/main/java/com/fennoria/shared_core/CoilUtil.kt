package com.fennoria.shared_core

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import coil.Coil
import coil.memory.MemoryCache
import com.fennoria.shared_core.util.TPImageUtil

object CoilUtil {
    /**
     * Looks the url up in the memory cache of Coil's app-wide loader only: no disk or network
     * access. Null on a miss. A cached image is found only when it was loaded without
     * transformations, since those get keys of their own.
     */
    fun loadFromMemoryCache(context: Context, url: String, rounded: Boolean): Drawable? {
        val bitmap = Coil.imageLoader(context).memoryCache.get(MemoryCache.Key(url)) ?: return null
        return TPImageUtil.getRoundedDrawable(context, BitmapDrawable(context.resources, bitmap), rounded)
    }
}
