package com.fennoria.domain

import android.net.Uri
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

/**
 * 表示名。空ならユーザ名。
 */
@get:JvmName("displayNameOrUserNameOf")
val Account.displayNameOrUserName: String
    get() = displayName.ifEmpty { userName }

fun Account.getDisplayNameOrUserName(): String = displayNameOrUserName

/**
 * ブーストならブースト元、そうでなければそのもの。
 */
fun Status.getBoostedStatusOrStatus(): Status = reblog ?: this

@JvmName("boostedStatusOrStatusOf")
fun getBoostedStatusOrStatus(status: Status): Status = status.getBoostedStatusOrStatus()

fun Status.isBoost(): Boolean = reblog != null

/**
 * The host of a remote acct ("user@host"); for a local acct, the host of the profile URL.
 */
fun Account.getInstanceName(): InstanceName? {
    val host = if (acct.contains('@')) acct.substringAfter('@') else Uri.parse(url).host
    return if (host.isNullOrEmpty()) null else InstanceName(host)
}

/**
 * ユーザ名 (@host を含まない)。
 */
fun Account.getScreenName(): String = userName.ifEmpty { acct.substringBefore('@') }

/**
 * A local acct ("user") belongs to the given (tab's) instance.
 */
fun Account.toScreenNameWIN(instanceName: InstanceName): ScreenNameWIN =
    if (acct.contains('@')) {
        ScreenNameWIN.of(acct.substringBefore('@'), acct.substringAfter('@'))
    } else {
        ScreenName(acct).withInstance(instanceName)
    }
