/*
 * Gives callers one entry point that forwards profile, settings and firmware-update work to the
 * three repositories it is built with, and re-exposes their LiveData unchanged. Only
 * critical-error upload calls the web service directly: it stamps the error with the current time
 * in milliseconds, sends it and logs the outcome without returning it.
 */
package com.galmetia.smartwheel.repository

import androidx.lifecycle.LiveData

import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.EeyoCriticalError
import com.galmetia.smartwheel.model.UserSettings
import com.galmetia.smartwheel.webapi.api.SwxWebService
import com.galmetia.smartwheel.webapi.model.HttpResponse

import java.util.Date

/**
 * WebAPI main interface.
 */
class MainRepository constructor(
    private val apiService: SwxWebService,
    private val profileRepository: ProfileRepository,
    private val settingsRepository: SettingsRepository,
    private val fotaRepository: FotaRepository
) {
    val fotaUpdate: LiveData<HttpResponse.FotaCheckUpdateOutData> = fotaRepository.fotaUpdate
    val settings: LiveData<UserSettings> = settingsRepository.settings

    suspend fun checkFotaUpdate() = fotaRepository.checkFotaUpdate()

    /**
     * clear fota status to null.
     */
    fun clearFota() = fotaRepository.clearFota()

    suspend fun downloadProfile() = profileRepository.downloadProfile()
    suspend fun downloadSettings() = settingsRepository.downloadSettings()
    suspend fun uploadCriticalError(errorType: Int, errorCode: Int) {
        val inData = EeyoCriticalError(Date().time, errorType, errorCode)
        // Failures are only logged, so callers cannot tell whether the upload reached the server.
        val res = apiService.uploadCriticalError(inData)
        if (res.isSuccessful) {
            res.body()?.let {
                L.d(TAG, "uploadCriticalError success - res = $it")
            }
        } else {
            L.e(TAG, "uploadCriticalError failure > error: ${res.code()}")
        }
    }

    suspend fun uploadSettings() = settingsRepository.uploadSettings()
}
