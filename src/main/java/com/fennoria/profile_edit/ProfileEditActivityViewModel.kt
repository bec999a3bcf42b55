/*
 * Exposes each profile edit field as LiveData backed by the SavedStateHandle, each under its own
 * key, so values set through it are stored in the saved state and are read back from there.
 */
package com.fennoria.profile_edit

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

class ProfileEditActivityViewModel(handle: SavedStateHandle) : ViewModel() {
    val screenName = handle.getLiveData<String>("screenName")
    val name = handle.getLiveData<String>("name")
    val description = handle.getLiveData<String>("description")
    val location = handle.getLiveData<String>("location")
    val url = handle.getLiveData<String>("url")
    val userIconUrl = handle.getLiveData<String>("userIconUrl")
    val bannerUrl = handle.getLiveData<String>("bannerUrl")
}
