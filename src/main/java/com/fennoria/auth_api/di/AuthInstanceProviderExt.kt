/*
 * Gets the AuthInstanceProvider by casting the application context, which must implement it or the
 * cast throws.
 */
package com.fennoria.auth_api.di

import android.content.Context

fun Context.asAuthInstanceProvider(): AuthInstanceProvider {
    return applicationContext as AuthInstanceProvider
}
