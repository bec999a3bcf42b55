package com.fennoria.shared_core.util

import androidx.annotation.StringRes
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TPAccount
import com.fennoria.mst_core.MastodonAccountProvider
import com.fennoria.mst_core.MstConstants
import com.fennoria.shared_core.R
import g3.IconDrawableSource
import g3.PauseIcon
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StringUtil
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Status
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Mastodon4jUtil : KoinComponent {
    private val accountRepository: AccountRepository by inject()

    /**
     * アカウントごとのクライアント。clearClientsCache で破棄する (TPConfig.clearMastodonClientsCache)。
     */
    private val clientsCache = HashMap<AccountIdWIN, MastodonClient>()

    /**
     * The stored account's client. An id with no stored account (e.g. the default account on a
     * public timeline) gets a client of its instance without a token, which is not cached.
     */
    fun getMastodonClient(win: AccountIdWIN, logger: MyLogger): MastodonClient {
        synchronized(clientsCache) { clientsCache[win] }?.let { return it }
        val account = accountRepository.getAccountByAccountId(win)
        return account?.let { getMastodonClient(it, logger) } ?: run {
            logger.ww("no Mastodon account[$win]: public client")
            getMastodonPublicClient(win.instanceName.rawValue)
        }
    }

    fun getMastodonClient(account: TPAccount, logger: MyLogger): MastodonClient? {
        synchronized(clientsCache) { clientsCache[account.accountIdWIN] }?.let { return it }
        val client = MastodonAccountProvider(logger).getMastodonClient(account) ?: return null
        synchronized(clientsCache) { clientsCache[account.accountIdWIN] = client }
        return client
    }

    /**
     * 認証なしのクライアント (インスタンス情報など公開 API 用)。
     */
    fun getMastodonPublicClient(instanceName: String): MastodonClient =
        MastodonClient.Builder(instanceName, MstConstants.sOkHttpClientBuilder, MstConstants.sGson).build()

    fun clearClientsCache() {
        synchronized(clientsCache) { clientsCache.clear() }
    }

    /**
     * Parses an ISO 8601 time of the API ("2019-12-08T03:48:33.901Z", "...+09:00"); null when
     * it does not parse.
     */
    fun parseDate(dateString: String): Date? {
        // SimpleDateFormat before API 24 knows neither "X" nor "Z" as an offset: write it as +0000.
        val normalized = dateString.trim()
            .replace(Regex("\\.\\d+"), "")
            .replace(Regex("Z$"), "+0000")
            .replace(Regex("([+-]\\d\\d):(\\d\\d)$"), "$1$2")
        return try {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(normalized)
        } catch (e: ParseException) {
            null
        }
    }

    class VisibilityResource(val visibility: Status.Visibility, val iconId: IconDrawableSource, @StringRes val textId: Int)

    /**
     * 公開範囲の一覧 (public, unlisted, private, direct の順)。
     */
    fun getVisibilityResources(): List<VisibilityResource> = listOf(
        VisibilityResource(Status.Visibility.Public, PauseIcon.GLOBE, R.string.visibility_public),
        VisibilityResource(Status.Visibility.Unlisted, PauseIcon.HOME, R.string.visibility_unlisted),
        VisibilityResource(Status.Visibility.Private, PauseIcon.LOCK, R.string.visibility_private),
        VisibilityResource(Status.Visibility.Direct, PauseIcon.MAIL, R.string.visibility_direct)
    )

    /**
     * True for a boost made by this account, or a status the server marks as boosted by the
     * account that fetched it.
     */
    fun isBoostedByMe(status: Status, win: AccountIdWIN): Boolean {
        val boosted = status.reblog
        return (boosted != null && status.account?.id == win.accountId.value) ||
            status.isReblogged || boosted?.isReblogged == true
    }

    /**
     * The status text as plain text: paragraphs and line breaks kept, links shown as their full
     * URL (mentions and hashtags keep their text).
     */
    fun getStatusTextWithExpandedURLs(status: Status): String {
        val html = status.content
            .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("</p>\\s*<p>", RegexOption.IGNORE_CASE), "\n\n")
        val linkRegex = Regex("<a\\s([^>]*)>(.*?)</a>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        val expanded = linkRegex.replace(html) { m ->
            val attributes = m.groupValues[1]
            val href = Regex("href=\"([^\"]*)\"").find(attributes)?.groupValues?.get(1)
            if (href == null || attributes.contains("mention")) m.groupValues[2] else href
        }
        return StringUtil.unescapeHtmlSpecialChars(StringUtil.stripTags(expanded)).trim()
    }
}
