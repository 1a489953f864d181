/*
 * Drives wheel pairing. pairWheel looks up the wheel name for a GUID, restarts the BLE scan and
 * arms a 15-second timeout on a main-looper handler. If the service reports a connection while
 * that search is active, onWheelConnected cancels the timeout, resets riding history, disconnects
 * and activates the wheel, publishing the result as pairingState. If the timeout fires first, the
 * wheel is cleared, BLE disconnected and isScanTimeout set. Certificate and key-change results
 * also land in pairingState. Events arrive only between registerBinderCallBack and
 * unregisterBinderCallBack, which the owner must call.
 */
package com.galmetia.smartwheel.viewmodel

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.data.enums.PairingError
import com.galmetia.smartwheel.data.enums.PairingState
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.repository.PairingRepository
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.service.SwxServBinderCallBack
import java.util.Arrays
import javax.inject.Inject

class PairingViewModel @Inject constructor(
) : BaseViewModel() {

    companion object {
        const val TAG = "PairingViewModel"

        const val MESSAGE_SCANNING_TIMEOUT = 1
    }

    @Inject
    lateinit var repository: PairingRepository

    /**
     * Property initializers and init blocks run in declaration order. This injection must stay
     * above pairingError, which reads the lateinit repository.
     */
    init {
        App.appComponent.inject(this)
    }

    /**
     * Set by pairWheel and read later by activeWheel once the wheel connects.
     */
    private var guid: String = ""
    /**
     * True only between a successful name lookup and either a connection or the timeout. It gates
     * onWheelConnected so that connections outside a pairing attempt are ignored.
     */
    private var isFindingWheel = false

    val pairingError = repository.pairingError

    private val _isScanTimeout = MutableLiveData<Boolean>()
    val isScanTimeout: LiveData<Boolean> = _isScanTimeout

    private val _pairingState = MutableLiveData<PairingState>()
    val pairingState: LiveData<PairingState> = _pairingState

    private val callback = object : SwxServBinderCallBack(1, 0) {
        override fun onSmartWheelCommandSub(command: Int, data: IntArray) {
            val strCmd = Arrays.toString(data)
            L.i("PairingLoadingPage", "onSmartWheelCommandSub cmd = $command, data = $strCmd")
            when (command) {
                // certificate check result
                1006 -> {
                    // postValue is used because the callback may be called off the main thread.
                    // Only a certificate success sets Config.pairingStartOver.
                    _pairingState.postValue(if (data[0] == 0) {
                        L.i("PairingLoadingPage", "certificate success")
                        Config.pairingStartOver = true
                        PairingState.CERTIFICATE_SUCCESS
                    } else {
                        L.i("PairingLoadingPage", "certificate fail")
                        PairingState.CERTIFICATE_FAILURE
                    })

                }
                // change key result
                1802 -> {
                    _pairingState.postValue(if (data[0] == 0) {
                        L.i("PairingLoadingPage", "change key success")
                        PairingState.CHANGE_KEY_SUCCESS
                    } else {
                        L.i("PairingLoadingPage", "change key fail")
                        PairingState.CHANGE_KEY_FAILURE
                    })
                }
                110000 -> {  //藍芽連線
                    L.i("PairingLoadingPage", "on device connected")
                    onWheelConnected()
                }
                110001 -> {
                    L.i("PairingLoadingPage", "on device disconnected")
                }
            }
        }
    }

    /**
     * Runs on the main looper, so the timeout can set _isScanTimeout.value directly. It returns
     * true only for the timeout message and leaves any other message unhandled.
     */
    private val handler = Handler(Looper.getMainLooper(), Handler.Callback {
        var ret = false
        when (it.what) {
            MESSAGE_SCANNING_TIMEOUT -> {
                L.w("PairingLoadingPage", "getBleName and scan timeout")
                isFindingWheel = false
                Config.currentWheel = null
                SwxServBinder.doDisconnect()
                _isScanTimeout.value = true
                ret = true
            }
        }
        ret
    })

    fun clearWheel() {
        repository.clearWheel()
    }

    fun resetParingError() {
        repository.updatePairingError(PairingError.NONE)
    }

    /**
     * An empty name from the repository starts no scan and no timeout. Exceptions from the lookup
     * go to BaseViewModel.error. The timeout is 15 × 1000 = 15,000 ms.
     */
    fun pairWheel(id: String) = launchDataLoad {
        guid = id
        val res = repository.getWheelName(guid)
        if (res.isNotEmpty()) {
            isFindingWheel = true
            _isScanTimeout.value = false
            SwxServBinder.reStartBLEScan()
            handler.sendEmptyMessageDelayed(MESSAGE_SCANNING_TIMEOUT, 15 * 1000L)
        }
    }

    private fun activeWheel() = launchDataLoad {
        // The coroutine runs in viewModelScope on the main dispatcher, so the result can be set
        // with value instead of postValue.
        _pairingState.value = repository.activateWheel(guid)
    }

    private fun onWheelConnected() {
        if (isFindingWheel) {
            isFindingWheel = false
            // Riding history is reset and the link dropped before activation. The timeout is
            // removed so it cannot clear Config.currentWheel afterwards.
            SwxServBinder.doResetRidingHistory()
            SwxServBinder.doDisconnect()
            handler.removeMessages(MESSAGE_SCANNING_TIMEOUT)
            activeWheel()
        }
    }

    fun registerBinderCallBack() {
        SwxServBinder.registerBinderCallBack(callback)
    }

    fun unregisterBinderCallBack() {
        SwxServBinder.unregisterBinderCallBack(callback)
    }

    override fun onCleared() {
        // Drops a pending timeout so it cannot fire and disconnect after this view model is gone.
        handler.removeMessages(MESSAGE_SCANNING_TIMEOUT)
        super.onCleared()
    }

}
