/*
 * OAuth screen state. Only mState sits in SavedStateHandle, starting at BeforeRequest and
 * surviving process recreation; client info and the URL reset.
 */
package com.fennoria.login_mastodon.ui

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle

import com.fennoria.mst_core.MstInstanceInfo

class OAuthActivityViewModel(application: Application, handle: SavedStateHandle) : AndroidViewModel(application) {
    var mState = handle.getLiveData("mState", OAuthActivity.MyState.BeforeRequest)
    var mClientInfo: MstInstanceInfo? = null
    var mOAuthUrl: String? = null
}
