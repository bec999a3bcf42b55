/*
 * Holds one account's OAuth tokens and its screen name with instance, and derives the instance,
 * IDs and service type from screenNameWIN.
 */
package com.fennoria.domain

/**
 * アカウント情報
 */
data class TPAccount(
    val token: String,
    val tokenSecret: String,
    val accountId: AccountId,
    val screenNameWIN: ScreenNameWIN,
    val consumerKey: String,
    val oauth2AccessToken: String?,
    val oauth2RefreshToken: String?,
    val oauth2Scopes: String?,
    val oauth2ExpiredAt: Long?
) {
    /**
     * True only when all four OAuth 2 fields are non-null, so a single missing field makes it
     * false.
     */
    val hasOAuth2Info: Boolean
        get() = oauth2AccessToken != null &&
                oauth2RefreshToken != null &&
                oauth2Scopes != null &&
                oauth2ExpiredAt != null

    /**
     * Builds a new AccountIdWIN on each read from accountId and the instance taken from
     * screenNameWIN.
     */
    val accountIdWIN
        get(): AccountIdWIN {
            return AccountIdWIN(accountId, instanceName)
        }

    val instanceName: InstanceName
        get() = screenNameWIN.instanceName

    val screenName: ScreenName
        get() = screenNameWIN.screenName

    /**
     * Any instance other than Twitter counts as Mastodon.
     */
    val serviceType: ServiceType
        get() = if (instanceName.isTwitter()) ServiceType.Twitter else ServiceType.Mastodon

}
