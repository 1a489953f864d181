/*
 * Asks the web service whether a firmware update exists for the current wheel and publishes the
 * answer through LiveData. checkFotaUpdate builds the request from Config's firmware version, the
 * device language and the current wheel's GUID, then checkFota sends it. A successful body is both
 * saved to Config as JSON and posted to fotaUpdate. clearFota resets the published value to null.
 */
package com.galmetia.smartwheel.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.FotaCheckUpdateInData
import com.galmetia.smartwheel.webapi.api.SwxWebService
import com.galmetia.smartwheel.webapi.model.HttpResponse

import java.util.Locale

class FotaRepository(private val service: SwxWebService) {

    private val _fotaUpdate = MutableLiveData<HttpResponse.FotaCheckUpdateOutData>(null)
    val fotaUpdate: LiveData<HttpResponse.FotaCheckUpdateOutData> = _fotaUpdate

    private suspend fun checkFota(inData: FotaCheckUpdateInData) {
        val response = service.checkFotaUpdate(inData)
        if (response.isSuccessful) {
            response.body()?.let {
                // is success
                Config.fotaCheckUpdate = it.toJson()
                // setValue rather than postValue, so this must run on the main thread.
                _fotaUpdate.value = it
                L.d(TAG, "fotaCheckUpdate success - res = ${it.toJson()}")
            }
        } else {
            // Failures are only logged, and fotaUpdate keeps its previous value.
            L.e(TAG, "fotaCheckUpdate failure > error: ${response.code()}")
        }
    }

    /**
     * 用目前的車, 做韌體更新(FOTA)檢查.
     * 沒有目前的車時, 直接略過.
     */
    suspend fun checkFotaUpdate() {
        var ver = Config.ecuFWVersion
        if (Config.alwaysFotaUpdate) {
            // With alwaysFotaUpdate set, the stored version is replaced by a fixed one, so the
            // empty-version skip below never applies.
            ver = "0.0.1"
        }
        if (ver.isEmpty()) {
            L.e(TAG, "checkFWVersion:skip (ver is null)")
        } else {
            val wheel = Config.currentWheel
            if (wheel == null) {
                L.e(TAG, "checkFWVersion:skip (getCurrentWheel() is null)")
            } else {
                checkFota(
                    FotaCheckUpdateInData(
                        ver, // ex. "1.1.1.10"
                        Locale.getDefault().language, // current language
                        wheel.wheelGUID // wheel GUID
                    )
                )
            }
        }
    }

    fun clearFota() {
        _fotaUpdate.value = null
    }

    companion object {
        const val TAG = "FotaRepository"
    }
}
