/*
 * Keeps user settings in step with the backend. downloadSettings saves the received settings
 * through Config.saveUserSettings and publishes them, or publishes UserSettings.make() when the
 * request fails. uploadSettings sends UserSettings.make() and clears userSettingsSyncNeeded on
 * success.
 */
package com.galmetia.smartwheel.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.UserSettings
import com.galmetia.smartwheel.webapi.api.SwxWebService

class SettingsRepository(private val service: SwxWebService) {
    companion object {
        const val TAG = "SettingsRepository"
    }

    private val _settings: MutableLiveData<UserSettings> = MutableLiveData()
    val settings: LiveData<UserSettings> = _settings

    private val _forceLogout: MutableLiveData<Boolean> = MutableLiveData(false)
    val forceLogout: LiveData<Boolean> = _forceLogout


    suspend fun downloadSettings() {
        // get user settings from backend
        val response = service.getUserSettings()

        if (response.isSuccessful) {
            val settings = response.body()

            L.d(TAG, "getUserSettings onSuccess > settings=$settings")

            // A successful response with a null body saves and publishes nothing.
            if (settings != null) {
                Config.saveUserSettings(settings)

                _settings.value = settings
            }
        } else {
            L.e(TAG, "getUserSettings onFailure > ${response.code()}")

            _settings.value = UserSettings.make()
        }
    }

    suspend fun uploadSettings() {
        // The upload payload comes from the same call that the download failure path publishes.
        val settings = UserSettings.make()

        val response = service.updateUserSettings(settings)
        if (response.isSuccessful) {
            // reset
            Config.userSettingsSyncNeeded = false
        } else {
            // Only code 4 raises forceLogout here, unlike ProfileRepository; 401 and every other
            // failure leave userSettingsSyncNeeded set without logging out.
            when (response.code()) {
                400 -> {
                    L.e(TAG, "set user settings fail: ${response.message()}")
                }
                4 -> {
                    L.e(TAG, "refresh token expired in syncUserSettings")

                    // Nothing in this class resets this flag, so observers keep seeing true once
                    // it has been set.
                    _forceLogout.value = true
                }
            }
        }
    }
}
