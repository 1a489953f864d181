/*
 * Exposes the profile repository's user profile and forced-logout signals. It starts profile
 * download or upload through BaseViewModel.launchDataLoad, which reports progress in loading and
 * failures in error.
 */
package com.galmetia.smartwheel.viewmodel

import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.repository.ProfileRepository
import javax.inject.Inject

class ProfileViewModel @Inject constructor(
) : BaseViewModel() {

    companion object {
        const val TAG = "ProfileViewModel"
    }

    @Inject
    lateinit var repository: ProfileRepository

    init {
        // Must run before the properties below, which read the injected repository.
        App.appComponent.inject(this)
    }

    val userProfile = repository.profile
    val forceLogout = repository.forceLogout

    fun download() = launchDataLoad {
        repository.downloadProfile()
    }

    fun upload() = launchDataLoad {
        repository.uploadProfile()
    }

}
