package com.fennoria.pf_timeline_fragment_impl.util

import android.app.Activity
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.timeline_fragment_impl.util.addColorLabelItem as addColorLabelItemImpl
import twitter4j.User

// The same color label item as timeline_fragment_impl's (one implementation, reached under this name too).
internal fun IconAlertDialogBuilder.addColorLabelItem(activity: Activity?, provider: MainUseCaseProvider?, user: User) =
    addColorLabelItemImpl(activity, provider, user)
