/*
 * Keeps the user profile in step with the backend, with Config.userProfile as the local copy and
 * profile as the observable value. downloadProfile fills in a blank nick name and stores the
 * profile and its total distance in Config, or republishes the cached profile when the request
 * fails. uploadProfile sends the cached profile and clears profileSyncNeeded on success, or raises
 * forceLogout when the session is refused.
 */
package com.galmetia.smartwheel.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.UserProfile
import com.galmetia.smartwheel.webapi.RetrofitClient
import com.galmetia.smartwheel.webapi.api.SwxWebService

class ProfileRepository(private val service: SwxWebService) {
    companion object {
        const val TAG = "ProfileRepository"
    }

    private val _profile: MutableLiveData<UserProfile> = MutableLiveData()
    val profile: LiveData<UserProfile> = _profile

    private val _forceLogout: MutableLiveData<Boolean> = MutableLiveData(false)
    val forceLogout: LiveData<Boolean> = _forceLogout


    suspend fun downloadProfile() {
        val response = service.getUserProfile()

        if (response.isSuccessful) {
            val profile = response.body()

            L.d(TAG, "getUserProfile onSuccess > profile = $profile")

            // A successful response with a null body changes neither Config nor profile.
            profile?.let {
                // Make up the Nick Name
                if (profile.nickName.isEmpty()) {
                    // With first name "X", last name "Y" and a blank nick name, the result is "X
                    // Y"; with both names empty, it is a single space.
                    profile.nickName = profile.firstName + " " + profile.lastName
                }

                Config.userProfile = profile

                Config.totalDistance = profile.totalDistance

                _profile.value = it
            }
        } else {
            L.e(TAG, "getUserProfile onFailure > ${response.code()}")

            // Config.userProfile can be null, so observers may receive null when no profile has
            // been cached yet.
            _profile.value = Config.userProfile
        }
    }

    suspend fun uploadProfile() {
        // Without a cached profile, nothing is sent and profileSyncNeeded keeps its value.
        val userProfile = Config.userProfile ?: return

        // Make up the Nick Name
        if (userProfile.nickName.isEmpty()) {
            userProfile.nickName = userProfile.firstName + " " + userProfile.lastName
            Config.userProfile = userProfile
            // The filled-in nick name is saved and published before the request, so it stays
            // locally even if the upload fails.
            _profile.value = userProfile
        }

        val service = RetrofitClient.service
        val response = service.updateUserProfile(userProfile)

        if (response.isSuccessful) {
            L.d(TAG, "updateUserProfile onSuccess")

            // reset
            Config.profileSyncNeeded = false

        } else {
            // Code 4 or 401 (refused session, as Utils.getValidToken reads it) raises forceLogout.
            // Every failure leaves profileSyncNeeded set.
            when (response.code()) {
                400 -> {
                    L.e(TAG, "set profile fail: ${response.message()}")
                }
                4, 401 -> {
                    L.e(TAG, "refresh token expired in syncProfile")

                    // Nothing in this class sets forceLogout back to false, so it stays true for
                    // the lifetime of the repository.
                    _forceLogout.value = true
                }
            }
        }
    }
}
