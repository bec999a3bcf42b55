package com.fennoria.periodic_job_api

/**
 * Fetches the new replies of the main account's reply tabs; null when the update failed.
 */
interface ReplyTabUpdaterInterface {
    fun startUpdateRepliesAsync(): ReplyUpdateResult?
}
