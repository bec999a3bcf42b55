package com.fennoria.mst_core

import com.fennoria.domain.InstanceName
import mastodon4j.api.entity.MediaAttachment

object MstAttachmentUtil {
    /**
     * The preview URL, else the remote URL, else the URL; a path without host is taken on the
     * given instance.
     */
    fun getPreviewUrlOrRemoteUrl(attachment: MediaAttachment, instanceName: InstanceName): String {
        val url = attachment.previewUrl?.takeIf { it.isNotEmpty() }
            ?: attachment.remoteUrl?.takeIf { it.isNotEmpty() }
            ?: attachment.url
        return if (url.startsWith("/")) "https://$instanceName$url" else url
    }
}
