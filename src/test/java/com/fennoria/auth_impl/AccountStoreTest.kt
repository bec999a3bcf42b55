/*
 * Exercises the account repository and the current-account provider against the Robolectric
 * application's storage. The repository keeps an ordered list of accounts, each found by its id
 * paired with an instance. The provider records which one is current. The tests add, reorder,
 * delete and re-add accounts, update their OAuth2 data, then save and remove the current account
 * and read back its id, service type and screen name. setUp hands the application context to
 * MyContext before each test.
 */
package com.fennoria.auth_impl

import android.content.Context
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import jp.quasatro.util.MyContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import twitter4j.OAuth2TokenProvider

@RunWith(RobolectricTestRunner::class)
class AccountStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val mastodon = InstanceName("mstdn.example")

    @Before
    fun setUp() {
        MyContext.setContext(context)
    }

    @Test
    fun accountsAreAddedMovedDeletedAndOneIsTheCurrentAccount() {
        val repo = AccountRepositoryImpl(context)
        repo.addNewAccount(AccountId(1), ScreenName("alice"), InstanceName.twitter, "t1", "s1", "")
        repo.addNewAccount(AccountId(2), ScreenName("bob"), mastodon, "t2", "", "client2")
        repo.addNewAccount(AccountId(3), ScreenName("carol"), InstanceName.twitter, "t3", "s3", "")
        // moveAccount(2, 0) takes the third entry to the front, so the added order 1, 2, 3 becomes
        // 3, 1, 2.
        repo.moveAccount(2, 0)
        assertEquals(listOf("carol", "alice", "bob"), repo.getAccounts().map { it.screenName.rawValue })
        // Deleting returns true only when an account was removed. Repeating the same id returns
        // false, and the count stays at two.
        assertTrue(repo.deleteAccount(AccountId(1)))
        assertFalse(repo.deleteAccount(AccountId(1)))
        assertEquals(2, repo.getAccountCount())

        val provider = AccountProviderImpl(context)
        // A fresh provider reports no login until a current account is saved.
        assertFalse(provider.isAlreadyLogin())
        // The lookup takes the id paired with its instance through withInstance.
        provider.saveCurrentAccountToSharedPreferences(repo.getAccountByAccountId(AccountId(2).withInstance(mastodon))!!)
        assertTrue(provider.isAlreadyLogin())
        assertEquals(AccountId(2).withInstance(mastodon), provider.mainAccountIdWIN)
        assertEquals(ServiceType.Mastodon, provider.mainAccountServiceType)

        // After removal the provider reads as empty: id -1, Twitter as the service type and no
        // screen name.
        provider.removeCurrentAccount()
        assertEquals(AccountId(-1), provider.mainAccountId)
        assertEquals(ServiceType.Twitter, provider.mainAccountServiceType)
        assertNull(provider.mainAccountScreenNameWIN)
    }

    @Test
    fun reAddingAnAccountReplacesItsTokensInPlaceAndKeepsItsOAuth2Info() {
        val repo = AccountRepositoryImpl(context)
        val pref = PrefUtil.getSharedPreferences()
        // A stored consumer key is written first, so the later check shows that a re-add takes the
        // temporary key over it.
        pref.edit().putString(Pref.KEY_TWITTER_CONSUMER_KEY, "stored").commit()
        repo.addNewAccount(AccountId(1), ScreenName("alice"), InstanceName.twitter, "t1", "s1", "")
        repo.addNewAccount(AccountId(2), ScreenName("bob"), mastodon, "t2", "", "client2")
        assertTrue(repo.updateAccountOAuth2Info(AccountId(1), OAuth2TokenProvider.Result("bearer", 60, "access", "tweet.read", "refresh")))
        // A null result for the second account is expected to return false.
        assertFalse(repo.updateAccountOAuth2Info(AccountId(2), null))

        pref.edit().putString(Pref.KEY_TWITTER_TEMPORARY_CONSUMER_KEY, "temporary").commit()
        // Re-adding id 1 is expected to replace the name, token and consumer key of the existing
        // first entry in place, while its OAuth2 data stays.
        repo.addNewAccount(AccountId(1), ScreenName("alice2"), InstanceName.twitter, "t1b", "s1b", "")
        val alice = repo.getAccounts().first()
        assertEquals("alice2", alice.screenName.rawValue)
        assertEquals("t1b", alice.token)
        assertEquals("temporary", alice.consumerKey)
        assertTrue(alice.hasOAuth2Info)
        // The other account keeps the client value it was added with as its consumer key.
        assertEquals("client2", repo.getAccountByScreenName(ScreenName("bob").withInstance(mastodon))!!.consumerKey)

        // a token answer without a refresh token keeps the one stored
        repo.updateAccountOAuth2Info(AccountId(1), OAuth2TokenProvider.Result("bearer", 60, "access2", "tweet.read", null))
        assertEquals("refresh", repo.getAccounts().first().oauth2RefreshToken)

        // a screen name of another account falls back to the current account's
        val provider = AccountProviderImpl(context)
        provider.saveCurrentAccountToSharedPreferences(alice)
        // With the current account saved, its own id gives the re-added name.
        assertEquals(ScreenName("alice2"), provider.getMyScreenNameOfTwitter(AccountId(1)))
        assertEquals(ScreenName("alice2"), provider.getMyScreenNameOfTwitter(AccountId(99)))
    }
}
