/*
 * Keeps each composer's drafts as one JSON file in the app's files directory, named by the
 * subclass; load reads the whole list and save rewrites it whole.
 */
package com.fennoria.compose.draft

import android.content.Context
import com.google.gson.Gson
import java.io.File

/**
 * Keeps one composer's drafts as JSON in a file of the app's storage.
 */
open class DraftRepository(private val fileName: String) {
    private fun file(context: Context) = File(context.filesDir, fileName)

    /**
     * A missing file, or a parse that yields null, gives an empty Drafts.
     */
    fun load(context: Context): Drafts =
        file(context).takeIf { it.exists() }?.let { Gson().fromJson(it.readText(), Drafts::class.java) } ?: Drafts()

    fun save(context: Context, drafts: Drafts) = file(context).writeText(Gson().toJson(drafts))
}

class MessageDraftRepository : DraftRepository("message_drafts.json")

class TweetDraftRepository : DraftRepository("tweet_drafts.json")
