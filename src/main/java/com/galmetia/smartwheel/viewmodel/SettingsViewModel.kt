/*
 * Exposes user settings and a force-logout flag from an injected repository as LiveData, and
 * starts settings download or upload as jobs.
 */
package com.galmetia.smartwheel.viewmodel

import androidx.lifecycle.LiveData
import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.model.UserSettings
import com.galmetia.smartwheel.repository.SettingsRepository
import javax.inject.Inject
import kotlinx.coroutines.Job

class SettingsViewModel @Inject constructor() : BaseViewModel() {

    @Inject
    lateinit var repository: SettingsRepository

    /**
     * This block runs before the property initializers below it, so the repository is injected
     * before userSettings and forceLogout read it.
     */
    init {
        App.appComponent.inject(this)
    }

    val userSettings: LiveData<UserSettings> = repository.settings
    val forceLogout: LiveData<Boolean> = repository.forceLogout
    /**
     * The returned Job lets the caller wait for or cancel the transfer.
     */
    fun download(): Job = launchDataLoad { repository.downloadSettings() }

    fun upload(): Job = launchDataLoad { repository.uploadSettings() }


    companion object {
        const val TAG = "ProfileViewModel"
    }

}
