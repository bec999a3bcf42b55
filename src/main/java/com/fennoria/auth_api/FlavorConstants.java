/*
 * Declares the values a build variant must supply: Twitter and Mastodon client keys, secrets and
 * callback URLs, store and market links, the package name, a launcher drawable resource id and
 * names for external files. Every method takes no argument except getConsumerSecret, which takes a
 * consumer key.
 */
package com.fennoria.auth_api;

// Interface for values that depend on the flavor.
//
// Implement this interface in the flavor specific code.

public interface FlavorConstants {
    String getTwitterCallbackUrl();

    String getTwitterV2ConsumerKey();

    String getTwitterConsumerKey();

    String getConsumerSecret(String optConsumerKey);

    String[] getAllTwitterConsumerKeys();

    int getLauncherDrawableRes();

    String getMyPackageName();

    String getEmojiPicker4TMarketUrl();

    String getLvcPlayStoreUrl();

    String getGoogleTranslateAppStoreUrl();

    String getTwitterOAuth2ClientId();

    String getStoreName();

    String getStoreUrlHead();

    String getAppPlayStoreUrl();

    String getMastodonAppName();

    String getMastodonCallbackUrl();

    String getExternalFileDirname();

    String getExternalLogFilename();

    String getAppNameForExportFile();

    String getTwitterOAuth2CallbackUrl();
}
