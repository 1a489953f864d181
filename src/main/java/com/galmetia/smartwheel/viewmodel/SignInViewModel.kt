/*
 * Runs a staged sign-in and publishes each stage's outcome as a SignInState through LiveData.
 * attemptToSignIn calls the repository in a fixed order (sign in, then profile, then settings),
 * and each step runs only if the step before it produced its success state. The observed state
 * therefore stops at the first step that did not pass. reset puts the state back to INIT.
 */
package com.galmetia.smartwheel.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.data.enums.SignInState
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.repository.SignInRepository

import javax.inject.Inject

import kotlinx.coroutines.Job

class SignInViewModel @Inject constructor() : BaseViewModel() {

    @Inject
    lateinit var repository: SignInRepository

    private val _signInState = MutableLiveData<SignInState>(SignInState.INIT)
    val signInState: LiveData<SignInState> get() = _signInState

    init {
        App.appComponent.inject(this)
    }

    fun attemptToSignIn(username: String, password: String): Job = launchDataLoad {

        Utils.getGlobalService(username)
        _signInState.value = repository.signIn(username, password)

        // Each check reads the value just written, so a failed signIn skips both later calls.
        // Assigning value rather than posting it requires the block to run on the main thread.
        if (_signInState.value == SignInState.AUTHENTICATION_PASS) {
            _signInState.value = repository.getUserProfile()
        }

        if (_signInState.value == SignInState.GET_PROFILE_SUCCESS) {
            _signInState.value = repository.getUserSettings()
        }
    }

    fun reset() {
        _signInState.value = SignInState.INIT
    }
}
