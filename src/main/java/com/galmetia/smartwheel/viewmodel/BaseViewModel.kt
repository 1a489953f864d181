/*
 * Shared base for view models that run suspend work. launchDataLoad starts a coroutine in
 * viewModelScope and raises loading while it runs. It lowers loading in finally, whether the block
 * returns or throws. On an exception it logs the stack trace and publishes the message through
 * error.
 */
package com.galmetia.smartwheel.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class BaseViewModel : ViewModel() {

    companion object {
        const val TAG = "BaseViewModel"
    }

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> get() = _error

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> get() = _loading

    protected fun launchDataLoad(block: suspend () -> Unit): Job =
        viewModelScope.launch {
            try {
                _loading.value = true
                block()
            } catch (e: Exception) {
                L.e(TAG, "launchDataLoad onFailure > ${Utils.getStackTrace(e)}")
                // error keeps the last failure message: nothing here resets it when a later load
                // succeeds.
                _error.value = e.message
            } finally {
                _loading.value = false
            }
        }
}
