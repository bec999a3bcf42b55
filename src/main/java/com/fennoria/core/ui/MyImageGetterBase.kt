package com.fennoria.core.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html

import androidx.activity.ComponentActivity
import androidx.core.graphics.drawable.toBitmap

import coil.Coil
import coil.request.ImageRequest

import com.fennoria.domain.FontSize

import java.lang.ref.WeakReference

/**
 * An image getter for the images of one text (not of list rows): the text gets an empty
 * placeholder of the emoji size at once, the image is loaded in the background and put into it,
 * and the subclass is told, with the bitmap (null when loading failed), so that it redraws.
 */
abstract class MyImageGetterBase(activity: ComponentActivity) : Html.ImageGetter {
    /**
     * Held weakly so the getter does not keep the activity alive; nothing is loaded once it is gone.
     */
    private val mActivityRef = WeakReference(activity)

    abstract fun onAfterLoaded(result: Bitmap?)

    override fun getDrawable(source: String): Drawable? {
        val activity = mActivityRef.get() ?: return null
        val isTwitter = source.startsWith("https://abs.twimg.com/emoji/")
        val (width, height) = EmojiImageGetterUtil.resolveImageSize(activity, FontSize.listTitleSize, isTwitter, source, 1f, 0)
        val wrapper = MyDrawableWrapper(null).apply { setBounds(0, 0, width.toInt(), height.toInt()) }
        val request = ImageRequest.Builder(activity)
            .data(source)
            .lifecycle(activity)
            .target(
                onError = { onAfterLoaded(null) },
                onSuccess = { drawable ->
                    val bitmap = drawable.toBitmap(width.toInt(), height.toInt())
                    wrapper.drawable = BitmapDrawable(activity.resources, bitmap).apply { setBounds(0, 0, width.toInt(), height.toInt()) }
                    onAfterLoaded(bitmap)
                }
            )
            .build()
        Coil.imageLoader(activity).enqueue(request)
        return wrapper
    }
}
