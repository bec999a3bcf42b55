package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.TkBrowserUtil
import twitter4j.Status

class BrowserUseCase(private val f: TimelineFragment) {
    /**
     * Opens the status page in a browser. The official app is left out of the choice: the menu has
     * its own item for it.
     */
    fun openStatusByBrowser(status: Status) {
        val context = f.context ?: return
        val url = TwitterUrlUtil.makeStatusUrl(status) ?: return
        f.logger.dd("url[$url]")
        TkBrowserUtil.openExternalBrowserWithoutTwitterOfficialApp(context, url)
    }
}
