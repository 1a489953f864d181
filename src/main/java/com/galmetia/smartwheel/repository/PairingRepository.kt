/*
 * Runs the two backend calls for pairing a wheel and reports what went wrong through pairingError.
 * getWheelName checks whether a guid is pairable and, if it is, stores it with its BLE name in
 * Config.currentWheel. activateWheel marks pairing as completed in Config on success, or clears
 * Config.currentWheel on failure. Both calls map HTTP failures to PairingError values.
 */
package com.galmetia.smartwheel.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galmetia.smartwheel.data.enums.PairingError
import com.galmetia.smartwheel.data.enums.PairingState
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.Wheel
import com.galmetia.smartwheel.model.WheelData
import com.galmetia.smartwheel.webapi.api.SwxWebService
import com.galmetia.smartwheel.webapi.model.HttpResponse

class PairingRepository(private val service: SwxWebService) {
    companion object {
        const val TAG = "PairingRepository"
    }

    private val _pairingError: MutableLiveData<PairingError> = MutableLiveData()
    val pairingError: LiveData<PairingError> = _pairingError


    /**
     * Activates the wheel on the backend and returns the resulting pairing state
     * */
    suspend fun activateWheel(guid: String): PairingState {

        // Nothing here catches exceptions, so a thrown network error reaches the caller with
        // Config and pairingError unchanged.
        val response = service.activateWheel(Wheel(guid))

        return if (response.isSuccessful) {
            L.e("PairingLoadingPage", "activateWheel onSuccess")
            Config.isPairingCompleted = true
            Config.pairingStartOver = true

            PairingState.COMPLETED
        } else {
            L.e("PairingRepository", "activateWheel on fail(${response.code()}): ${response.message()}")
            // A failed activation drops the wheel stored by getWheelName; for example, 403 becomes
            // HAS_BEEN_PAIRED and 500 becomes SOMETHING_WRONG.
            Config.currentWheel = null

            updatePairingError(when (response.code()) {
                403 -> PairingError.HAS_BEEN_PAIRED
                else -> PairingError.SOMETHING_WRONG
            })

            PairingState.FAILURE
        }
    }

    fun clearWheel() {
        Config.currentWheel = null
    }


    suspend fun getWheelName(guid: String): String {
        // Resetting to NONE first keeps an earlier lookup's error from lingering, since only some
        // paths below set a new error.
        updatePairingError(PairingError.NONE)

        val response = service.getWheelNamePairable(guid)

        return if (response.isSuccessful) {
            // An empty string means no usable name; a successful call with a null body is the only
            // case that returns it while pairingError stays NONE.
            response.body()?.run {
                if (isPairable) {
                    // Only a pairable wheel is stored, and every other path leaves the previous
                    // Config.currentWheel as it was.
                    Config.currentWheel = WheelData(guid, bleName)
                    bleName
                } else {
                    updatePairingError(PairingError.HAS_BEEN_PAIRED)
                    ""
                }
            } ?: ""
        } else {
            L.w("PairingRepository", "getWheelName on fail(${response.code()}): ${response.message()}")

            // Here 403 means UNABLE_PAIR, unlike activateWheel, where the same code means
            // HAS_BEEN_PAIRED.
            updatePairingError(when (response.code()) {
                403 -> PairingError.UNABLE_PAIR
                4 -> PairingError.TOKEN_INVALID
                else -> PairingError.SOMETHING_WRONG
            })

            ""
        }
    }

    fun updatePairingError(error: PairingError) {
        L.d("PairingLoadingPage", "updatePairingError ${error.name}")

        // LiveData's setValue throws off the main thread, so callers of these suspend functions
        // must resume on the main dispatcher.
        _pairingError.value = error
    }

}
