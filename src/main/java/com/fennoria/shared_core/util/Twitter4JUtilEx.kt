/*
 * Extension helpers over Twitter4J and domain types. Four getGuessPagerType variants classify a
 * paging request by which bounds are set, treating -1 (or null for MstPager) as unset. The status
 * helpers resolve a retweet to its original status before building URLs or headings. The
 * direct-message and entity helpers pick the other party's id and a common id.
 */
package com.fennoria.shared_core.util

import com.fennoria.domain.AccountId
import com.fennoria.domain.ModernPager
import com.fennoria.domain.MstPager

import twitter4j.DirectMessage
import twitter4j.EntitySupport
import twitter4j.Paging
import twitter4j.Query
import twitter4j.Status

/**
 * Only maxId set gives PreviousOrGap. Neither bound, or only sinceId, gives InitialOrFollowing.
 * Both bounds give Unknown. For example, maxId=100 with sinceId=-1 gives PreviousOrGap.
 */
fun Paging.getGuessPagerType(): PagerType {
    return if (maxId == -1L && sinceId == -1L) {
        // どちらもない=>最初か、最後
        PagerType.InitialOrFollowing
    } else if (maxId == -1L && sinceId != -1L) {
        // 取得済みより次を取得する場合(Following)
        PagerType.InitialOrFollowing
    } else if (maxId != -1L && sinceId == -1L) {
        // maxIdのみ指定(Previous or Gap)
        PagerType.PreviousOrGap
    } else {
        PagerType.Unknown
    }
}

fun Query.getGuessPagerType(): PagerType {
    return if (maxId == -1L && sinceId == -1L) {
        // どちらもない=>最初か、最後
        PagerType.InitialOrFollowing
    } else if (maxId == -1L && sinceId != -1L) {
        // 取得済みより次を取得する場合(Following)
        PagerType.InitialOrFollowing
    } else if (maxId != -1L && sinceId == -1L) {
        // maxIdのみ指定(Previous or Gap)
        PagerType.PreviousOrGap
    } else {
        PagerType.Unknown
    }
}

/**
 * untilId takes the role that maxId plays in the other variants.
 */
fun ModernPager.getGuessPagerType(): PagerType {
    return if (untilId == -1L && sinceId == -1L) {
        // どちらもない=>最初か、最後
        PagerType.InitialOrFollowing
    } else if (untilId == -1L && sinceId != -1L) {
        // 取得済みより次を取得する場合(Following)
        PagerType.InitialOrFollowing
    } else if (untilId != -1L && sinceId == -1L) {
        // untilIdのみ指定(Previous or Gap)
        PagerType.PreviousOrGap
    } else {
        PagerType.Unknown
    }
}

/**
 * Here an unset bound is null rather than -1.
 */
fun MstPager.getGuessPagerType(): PagerType {
    val maxId = range.maxId
    val sinceId = range.sinceId
    return if (maxId == null && sinceId == null) {
        // どちらもない=>最初か、最後
        PagerType.InitialOrFollowing
    } else if (maxId == null && sinceId != null) {
        // 取得済みより次を取得する場合(Following)
        PagerType.InitialOrFollowing
    } else if (maxId != null && sinceId == null) {
        // maxIdのみ指定(Previous or Gap)
        PagerType.PreviousOrGap
    } else {
        PagerType.Unknown
    }
}

/**
 * Throws NullPointerException when isRetweet is true but retweetedStatus is null.
 */
fun Status.getRetweetedStatusOrStatus(): Status = if (isRetweet) retweetedStatus!! else this

/**
 * Retweets link to the original status. The !! cannot fail, because makeStatusUrl returns null
 * only for a null status.
 */
val Status.statusUrl: String get() = TwitterUrlUtil.makeStatusUrl(getRetweetedStatusOrStatus())!!

fun Status.headingText(length: Int = 10): String = Twitter4JUtil.getHeadingText(this, length)

/**
 * DMの相手のユーザIDを取得する(アカウントが送信者の場合は受信者、アカウントが受信者の場合は送信者)
 * @param accountId アカウントのユーザID
 * @return 相手のユーザID
 */
fun DirectMessage.getOtherPersonUserId(accountId: AccountId): Long {
    // Comparison is by raw id, so a DM the account sent to itself returns recipientId, which is
    // the same id.
    return if (senderId == accountId.value) {
        // アカウントが送信者なので相手は受信者
        recipientId
    } else {
        // アカウントが送信者ではないので相手は送信者
        senderId
    }
}

/**
 * Any EntitySupport other than Status or DirectMessage gives -1.
 */
fun EntitySupport.getId(): Long {
    return if (this is Status) {
        id
    } else if (this is DirectMessage) {
        id
    } else {
        -1
    }
}
