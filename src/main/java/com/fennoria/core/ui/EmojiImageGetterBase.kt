/*
 * Supplies emoji images for text built through Html.ImageGetter. getDrawable first asks the chosen
 * Coil loader for a memory-cache-only result. If a bitmap arrives before enqueue returns, it hands
 * back a sized BitmapDrawable directly. Otherwise it returns a MyDrawableWrapper holding a blank
 * placeholder, and the memory request's error callback starts a disk-or-network load that later
 * swaps a scaled BitmapDrawable into that wrapper. Animated results are started and handed to the
 * wrapper and to the subclass instead of being flattened, and subclasses decide how to redraw
 * through onAfterLoaded and onAnimationDrawableCreated.
 */
package com.fennoria.core.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.view.Gravity

import androidx.activity.ComponentActivity
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.fennoria.core.R
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.FontSize
import com.fennoria.shared_core.AppBaseInterface
import com.fennoria.shared_core.TPConfig

import java.lang.ref.WeakReference

import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger

import coil.Coil
import coil.ImageLoader
import coil.drawable.CrossfadeDrawable
import coil.drawable.ScaleDrawable
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.target.Target

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Suppress("MemberVisibilityCanBePrivate")
abstract class EmojiImageGetterBase(activity: ComponentActivity) : Html.ImageGetter {
    /**
     * Held weakly so a pending getter does not keep the activity alive; once the activity is
     * collected, getDrawable returns null.
     */
    private val mActivityRef: WeakReference<ComponentActivity> = WeakReference(activity)

    /**
     * Reuses the activity's logger when it implements FennoRiaInterface, otherwise a logger with
     * an empty prefix.
     */
    val logger: MyLogger = if (activity is FennoRiaInterface) {
        activity.logger
    } else {
        MyLogger("")
    }

    /**
     * dd2 writes nothing while this stays false.
     */
    private var useDebugLog = false

    /**
     * Passed unchanged to EmojiImageGetterUtil.resolveImageSize together with the zoom rate on
     * every getDrawable call.
     */
    var maxWidth: Int = 0
    /**
     * Read on each getDrawable call, so a change affects only drawables requested afterwards.
     */
    private var emojiCustomZoomRate: Float = 1f
    fun setEmojiCustomZoomRate(rate: Float) {
        emojiCustomZoomRate = rate
    }

    /**
     * Prefixes the message with the logger's prefix and the calling method's name.
     */
    internal fun dd2(logger: MyLogger, msg: String) {
        if (useDebugLog) {
            MyLog.d(logger.logPrefix + MyLog.getCallerMethodName() + " : " + msg)
        }
    }

    /**
     * Text size always comes from FontSize.listTitleSize, whatever view is being rendered.
     */
    private fun getMFontSize(): Float {
        return FontSize.listTitleSize
    }

    /**
     * Called after a wrapper's drawable is replaced; the argument is true only when a bitmap was
     * actually obtained.
     */
    abstract fun onAfterLoaded(animated: Boolean)
    /**
     * Called once per animated drawable, right after it is started and attached to the wrapper.
     */
    abstract fun onAnimationDrawableCreated(drawable: Drawable)

    /**
     * アニメーションDrawableが取得できた場合には true を返す
     */
    private fun collectAnimationDrawable(
        drawable: Drawable,
        drawableWrapper: MyDrawableWrapper
    ): Boolean {
        // BitmapDrawable is tested first, so a static bitmap is always reported as not animated;
        // Animatable, Coil's ScaleDrawable and CrossfadeDrawable are started and count as
        // animated.
        return if (drawable is BitmapDrawable) {
            // do nothing
            false
        } else if (drawable is Animatable) {
            drawable.start()
            true
        } else if (drawable is ScaleDrawable) {
            drawable.start()
            true
        } else if (drawable is CrossfadeDrawable) {
            drawable.start()
            true
        } else {
            false
        }.also { animationDrawableCollected ->
            if (animationDrawableCollected) {
                // Only animated drawables are kept live in the wrapper and reported to the
                // subclass; static ones are left for the caller to rasterize.
                drawableWrapper.setAnimationDrawable(drawable)
                onAnimationDrawableCreated(drawable)
            }
        }
    }

    internal fun loadFromDiskOrNetworkAsync(
        context: Context,
        imageUrl: String,
        lifecycleOwner: LifecycleOwner,
        imageWidth: Float,
        imageHeight: Float,
        drawableWrapper: MyDrawableWrapper,
        isTwitter: Boolean,
    ) {
        // The loader depends on whether animated emoji are enabled, so the same URL may decode to
        // an animated or a static drawable.
        val imageLoader = resolveImageLoader(context)

        val requestBuilder = ImageRequest.Builder(context)
            .data(imageUrl)
            .lifecycle(lifecycleOwner)

        // Filled by the target and read by the listener's onSuccess, which relies on the target
        // callback having run first; it stays null for animated results.
        var result: Bitmap? = null
        requestBuilder.target(object : Target {
            override fun onSuccess(drawable: Drawable) {
                val animationDrawableCollected = collectAnimationDrawable(drawable, drawableWrapper)

                if (!animationDrawableCollected) {
                    // Rasterized at the computed emoji size, not at the wrapper's widened bounds.
                    result = drawable.toBitmap(imageWidth.toInt(), imageHeight.toInt())
                }
            }
        })

        requestBuilder.listener(object : ImageRequest.Listener {
            override fun onStart(request: ImageRequest) {
                // do nothing
            }

            override fun onSuccess(request: ImageRequest, metadata: ImageResult.Metadata) {
                // Animated results are not re-rendered here because the wrapper already holds the
                // running animation.
                if (drawableWrapper.animationDrawableAvailable) {
                    // アニメーションDrawableが生成されている場合、タイマーで再描画する
                    dd2(logger, "絵文字取得完了: " +
                        "アニメーション用Drawable生成済みなのでタイマーで自動描画: url[$imageUrl] from[$metadata]")
                } else {
                    dd2(logger, "絵文字取得完了: 再レンダリング: url[$imageUrl] from[$metadata]")
                    // result may be null here, in which case onAfterLoaded receives false.
                    replaceDrawableWrapperAndRedraw(drawableWrapper, result, isTwitter)
                }
            }

            override fun onError(request: ImageRequest, throwable: Throwable) {
                // Failures are only logged; the wrapper keeps its blank placeholder.
                logger.ee("絵文字取得失敗: url[$imageUrl] : ${throwable.localizedMessage}", throwable)
            }

            override fun onCancel(request: ImageRequest) {
                // do nothing
            }
        })

        // Returns at once; all further work happens in the callbacks above.
        imageLoader.enqueue(requestBuilder.build())
    }

    internal fun replaceDrawableWrapperAndRedraw(
        drawableWrapper: MyDrawableWrapper,
        bitmap: Bitmap?,
        isTwitter: Boolean
    ) {
        // BitmapDrawable に置き換え
        val newDrawable = BitmapDrawable(bitmap)
        // Twitter emoji are top-aligned and others bottom-aligned, both centered horizontally
        // inside the wrapper's wider bounds.
        newDrawable.gravity = if (isTwitter) Gravity.TOP or Gravity.CENTER_HORIZONTAL else Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL

        drawableWrapper.drawable = newDrawable
        // The inner drawable takes the wrapper's size at the origin, keeping the bounds chosen in
        // getDrawable, e.g. 244x222.
        val oldBounds = drawableWrapper.bounds
        drawableWrapper.drawable?.setBounds(0, 0, oldBounds.width(), oldBounds.height())

        // 再レンダリング通知
        onAfterLoaded(bitmap != null)
    }

    private fun resolveImageLoader(context: Context): ImageLoader {
        // When animation is enabled, the application context must implement AppBaseInterface or
        // this cast throws ClassCastException.
        return if (TPConfig.enableAnimationEmoji.value) {
            // アニメーション用ImageLoader
            (context.applicationContext as AppBaseInterface)
                .imageLoaderForAnimation
        } else {
            // 非アニメーション用ImageLoader
            Coil.imageLoader(context)
        }
    }

    /**
     * Html.ImageGetter の getDrawable コールバック
     *
     * メモリキャッシュにあれば BitmapDrawable を返す。
     * なければ MyDrawableWrapper を返し、DISK or NETWORK から非同期で読み込んだ後に差し替える。
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    override fun getDrawable(imageUrl: String): Drawable? {
        dd2(logger, "絵文字取得: start[$imageUrl]")
        // Returns null when the activity has been collected, so no image is shown for this URL.
        val activity = mActivityRef.get() ?: return null

        val textSize = getMFontSize()

        // Twitter 絵文字判定
        val isTwitter = imageUrl.startsWith("https://abs.twimg.com/emoji/v2/72x72/")

        // 絵文字サイズ決定
        val (imageWidth, imageHeight) = EmojiImageGetterUtil.resolveImageSize(
            activity, textSize, isTwitter, imageUrl, emojiCustomZoomRate, maxWidth
        )

        // 絵文字サイズ調整
        val drawableWidthForWrapper: Int
        val drawableHeightForWrapper: Int
        // Twitter images get 15% extra width and others 10%, with height unchanged; e.g. an
        // imageWidth of 100 gives a Twitter wrapper width of 115.
        if (isTwitter) {
            // Twitter絵文字サイズ調整
            drawableWidthForWrapper = (imageWidth * 1.15F).toInt()
            drawableHeightForWrapper = imageHeight.toInt()
        } else {
            drawableWidthForWrapper = (imageWidth * 1.1F).toInt() // (222 * 1.1).toInt() -> 244
            drawableHeightForWrapper = (imageHeight * 1.0F).toInt() // 222
        }

        /**
         * 最終的に返すDrawable
         */
        var drawable: Drawable? = null

        // MyDrawableWrapper
        var drawableWrapper: MyDrawableWrapper? = null

        // Only used in the final debug log; it becomes MEMORY when a cache hit is rendered.
        var source1 = "DISK or NETWORK" // ログ出力用

        // メモリキャッシュからの取得に成功し、非同期で待機中のbitmapの格納先
        var result: Bitmap? = null

        // The cache probe and any later disk-or-network load use the same loader choice.
        val imageLoader = resolveImageLoader(activity)

        // メモリキャッシュのみで取得を試みる
        val memoryCacheResult = ImageRequest.Builder(activity)
            .data(imageUrl)
            .lifecycle(activity)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.DISABLED)
            .networkCachePolicy(CachePolicy.DISABLED)

        memoryCacheResult.target(object : Target {
            override fun onSuccess(cachedDrawable: Drawable) {
                // メモリキャッシュにヒットした場合、サイズ調整した結果を保存する
                result = cachedDrawable.toBitmap(imageWidth.toInt(), imageHeight.toInt())
                // A non-bitmap hit, such as an animated image, is still flattened to a static
                // bitmap, and only a warning is logged.
                if (cachedDrawable is BitmapDrawable) {
                    // ok
                } else {
                    logger.ww("APNG: memory cache から取得したが BitmapDrawable ではない: $imageUrl ${cachedDrawable.javaClass}")
                }
            }

            override fun onError(errorDrawable: Drawable?) {
                // do nothing
            }

            override fun onStart(placeholderDrawable: Drawable?) {
                // do nothing
            }
        })

        memoryCacheResult.listener(object : ImageRequest.Listener {
            override fun onStart(request: ImageRequest) {
                // do nothing
            }

            override fun onSuccess(request: ImageRequest, metadata: ImageResult.Metadata) {
                // A null drawableWrapper means getDrawable has not returned yet, so the bitmap can
                // be returned directly; otherwise the callback came after the placeholder was
                // handed out, and the wrapper is filled instead.
                if (result != null) {
                    if (drawableWrapper == null) {
                        // すぐにBitmapを返す
                        dd2(logger, "絵文字取得完了: 直接レンダリング: url[$imageUrl] from[$metadata]" +
                            ", size[${result?.width}x${result?.height}]")
                        drawable = BitmapDrawable(result)
                        (drawable as BitmapDrawable).gravity = if (isTwitter) Gravity.TOP or Gravity.CENTER_HORIZONTAL else Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    } else {
                        dd2(logger, "絵文字取得完了: なぜか drawableWrapper が作られているので間接レンダリング: " +
                            "url[$imageUrl] from[$metadata]" +
                            ", size[${result?.width}x${result?.height}]")

                        replaceDrawableWrapperAndRedraw(
                            drawableWrapper!!,
                            result,
                            isTwitter
                        )
                    }

                    // log
                    source1 = "MEMORY"
                }
            }

            override fun onError(request: ImageRequest, throwable: Throwable) {
                dd2(logger, "絵文字取得: DISK or NETWORK リクエスト開始 url[$imageUrl]")
                // An error that arrives before the wrapper exists leaves nothing to update, so no
                // load is started and the placeholder getDrawable then returns is never replaced.
                if (drawableWrapper == null) {
                    logger.ee("wrapper を返していないので続行不可: url[$imageUrl]")
                } else {
                    // メモリキャッシュになかったので DISK or NETWORK から非同期で読み込む
                    activity.lifecycleScope.launch(Dispatchers.Default) {
                        // Runs on Dispatchers.Default in the activity's lifecycleScope, so it is
                        // dropped if that scope is cancelled; the request itself is also bound to
                        // the activity lifecycle.
                        loadFromDiskOrNetworkAsync(
                            activity,
                            imageUrl,
                            activity,
                            imageWidth,
                            imageHeight,
                            drawableWrapper!!,
                            isTwitter
                        )
                    }
                }
            }

            override fun onCancel(request: ImageRequest) {
                // do nothing
            }
        })

        // Disk and network are disabled, so this request can only hit the memory cache or fail.
        imageLoader.enqueue(memoryCacheResult.build())

        // drawable is set here only if the memory hit was delivered before enqueue returned.
        if (drawable == null) {
            // 同期・リソース生成で取得できなかった場合のとりあえずの返却値を作成し、非同期で再度ダウンロードする
            dd2(logger, "キャッシュがなかったので DrawableWrapper 返却")
            // The blank placeholder is what the text shows until the wrapper's drawable is
            // replaced.
            @Suppress("deprecation")
            drawableWrapper = MyDrawableWrapper(activity.resources.getDrawable(R.drawable.blank_image_for_twitter_emoji))
            drawable = drawableWrapper
        }

        // 絵文字サイズ調整
        drawable?.setBounds(0, 0, drawableWidthForWrapper, drawableHeightForWrapper)

        // LOG: 返却
        dd2(logger, "絵文字取得: 準備完了[$source1] [$imageUrl]")
        // Both the direct bitmap and the wrapper carry the widened bounds computed above.
        return drawable
    }
}
