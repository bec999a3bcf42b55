package com.fennoria.config_impl.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.config_impl.R
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Theme
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import java.util.LinkedList
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import twitter4j.TwitterObjectFactory

/**
 * The preview row of the theme and timeline display pages: a sample tweet drawn by the timeline's
 * own adapter with the given theme and the current settings.
 */
object ConfigPreview : KoinComponent {
    fun show(list: RecyclerView, activity: ConfigActivity, theme: Theme) {
        val json = JSONObject()
            .put("id", 1L)
            .put("created_at", "Sat Aug 01 00:00:00 +0000 2026")
            .put("text", activity.getString(R.string.theme_preview))
            .put("source", "<a href=\"https://fennoria.com/\">FennoRia</a>")
            .put("user", JSONObject().put("id", 1L).put("screen_name", "fennoria").put("name", "FennoRia"))
        val items = LinkedList<ListData>().apply { add(StatusListData(TwitterObjectFactory.createStatus(json.toString()))) }
        if (list.adapter == null) {
            keepHeightOfRows(list)
        }
        RecyclerViewUtil.setupRecyclerView(list, activity)
        list.adapter = get<TimelineAdapterProvider>().createTimelineAdapter(
            activity, null, AccountIdWIN(AccountId.DEFAULT, InstanceName.twitter),
            items, TimelineAdapterConfig().apply { enableMute = false }, activity.logger, theme
        )
    }

    /**
     * The SwipeRefreshLayout around the list takes all the height that the page offers it, and the
     * settings below would get none: it is given the height of the list's rows at each layout.
     */
    private fun keepHeightOfRows(list: RecyclerView) {
        val refresh = list.parent as View
        list.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val rows = (0 until list.childCount).sumOf { list.getChildAt(it).height }
            if (rows > 0 && rows != refresh.layoutParams.height) {
                refresh.layoutParams.height = rows
                refresh.post { refresh.requestLayout() }
            }
        }
    }
}
