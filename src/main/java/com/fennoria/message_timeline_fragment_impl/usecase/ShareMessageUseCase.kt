/*
 * Shares a direct message as plain text through an ACTION_SEND intent started from the timeline
 * fragment.
 */
package com.fennoria.message_timeline_fragment_impl.usecase

import android.content.Intent

import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment

import twitter4j.DirectMessage
import twitter4j.User

class ShareMessageUseCase(private val fragment: TimelineFragment) {
    fun shareMessage(dm: DirectMessage, user: User) {
        val text = StringBuilder().apply {
            // For example, screen name abc and name Bob give the first line abc(Bob), with the
            // message text on the next line.
            append(user.screenName + "(" + user.name + ")")
            append("\n")
            append(dm.text)
        }.toString()

        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        share.putExtra(Intent.EXTRA_TEXT, text)
        fragment.startActivity(share)
    }
}
