/*
 * Builds and shows an icon menu dialog for a media URL tapped in a pager fragment. The fragment's
 * media URL dispatcher decides whether the URL is a video, looking at the status's media entities
 * and the complemented medias cached under its id. That result sets the title, the preview icon
 * and which URL the browser item opens. Preview and browser items are added for any
 * PagerFragmentImpl, while save and thumbnail config items are added only when the fragment is a
 * TimelineFragment; every item's action ends by calling safeCloseCurrentDialog.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import com.fennoria.config_api.ConfigProvider
import com.fennoria.core.AppCache
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.util.getId
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.EntitySupport

class ShowMediaUrlSubMenuPresenter(
    val f: PagerFragmentImpl
) : KoinComponent {
    private val configProvider: ConfigProvider by inject()
    private val logger: MyLogger = f.logger

    fun show(entitySupport: EntitySupport, mediaUrl: String) {
        logger.dd("url[$mediaUrl]")

        val timelineFragment = f
        // With no attached activity there is nothing to host a dialog, so the method returns
        // without showing anything.
        val activity = timelineFragment.activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(
            activity
        )

        // Cached complemented medias are looked up by the status id and passed with the status's
        // own media entities, so the video lookup can match the URL against either source.
        val complementedMedias = AppCache.getComplementedMedias(
            entitySupport.getId()
        )
        val videoEntity = timelineFragment.mediaUrlDispatcher.getRenderVideoEntity(
            mediaUrl,
            entitySupport.mediaEntities,
            complementedMedias
        )
        // The menu closures below capture isVideo and videoEntity, so both keep the values decided
        // here even if the item is tapped later.
        val isVideo = videoEntity != null
        builder.setTitle(if (isVideo) R.string.video_menu else R.string.image_menu)
        builder.addMenu(R.string.media_menu_preview, if (isVideo) TPIcons.previewVideo else TPIcons.previewImage) {
            timelineFragment.mediaUrlPresenter.openMedia(timelineFragment, entitySupport, mediaUrl)
            timelineFragment.safeCloseCurrentDialog()
        }
        builder.addMenu(R.string.browser_open_browser_button, TPIcons.shareWithBrowser) {
            // If fennoRiaActivity is null, this item returns before safeCloseCurrentDialog, so
            // nothing opens and the dialog stays up.
            val fennoRiaActivity = timelineFragment.fennoRiaActivity ?: return@addMenu
            val openMediaUrl = if (isVideo) {
                logger.dd(
                    "mediaUrl[$mediaUrl], videoEntity[$videoEntity],"
                        + " entitySupport.mediaEntities["
                        + entitySupport.mediaEntities.joinToString(",") + "]"
                )
                // For a video the browser gets the highest-bitrate variant's URL instead of the
                // tapped one; the result is null when no such variant exists.
                videoEntity?.maxBitrateVariant?.url
            } else {
                mediaUrl
            }
            fennoRiaActivity.openExternalBrowser(openMediaUrl)
            timelineFragment.safeCloseCurrentDialog()
        }
        // The is-check smart-casts the fragment, which is what allows saveImageOrVideoWithCheck to
        // be called here.
        if (timelineFragment is TimelineFragment) {
            builder.addMenu(R.string.image_menu_save, TPIcons.download) {
                timelineFragment.saveImageOrVideoWithCheck(mediaUrl, entitySupport)
                timelineFragment.safeCloseCurrentDialog()
            }
        }

        if (timelineFragment is TimelineFragment) {
            builder.addMenu(R.string.config_photo_thumbnail_layout, TPIcons.previewLayout) {
                // The callback re-binds the adapter so thumbnails redraw with the new setting; the
                // current dialog is closed right after the config dialog is opened, without
                // waiting for it to finish.
                configProvider.showThumbnailLayoutConfigDialog(activity) {
                    timelineFragment.mAdapter?.notifyDataSetChanged()
                }
                timelineFragment.safeCloseCurrentDialog()
            }
            builder.addMenu(
                R.string.config_change_one_photo_size,
                g3.PauseIcon.PICTURE,
                TPColor.COLOR_BLUE
            ) {
                configProvider.showSingleThumbnailSizeConfigDialog(activity) {
                    timelineFragment.mAdapter?.notifyDataSetChanged()
                }
                timelineFragment.safeCloseCurrentDialog()
            }
            builder.addMenu(R.string.config_change_multi_photo_size, g3.PauseIcon.PICTURE, TPColor.COLOR_BLUE) {
                configProvider.showMultiThumbnailSizeConfigDialog(activity) {
                    timelineFragment.mAdapter?.notifyDataSetChanged()
                }
                timelineFragment.safeCloseCurrentDialog()
            }
        }

        builder.create().show()
    }
}
