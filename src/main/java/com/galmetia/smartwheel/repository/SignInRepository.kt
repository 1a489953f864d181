/*
 * Turns the sign-in network calls into SignInState values and writes what they return into the
 * shared Config object. signIn sends the credentials through the auth client. A success stores the
 * email, token and expiry time, and a failure maps the HTTP status code to a state. getUserProfile
 * and getUserSettings use the service client. They save the profile, total distance and settings,
 * and the EULA consent flag picks the next screen.
 */
package com.galmetia.smartwheel.repository

import com.galmetia.smartwheel.data.enums.SignInState
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.webapi.RetrofitClient
import com.galmetia.smartwheel.webapi.model.AuthPayload
import com.galmetia.smartwheel.webapi.model.TokenData
import org.joda.time.DateTime

class SignInRepository {

    companion object {
        const val TAG = "SignInRepository"
    }

    /**
     * Some codes share a state: 401 and 3 both give an authentication error, and 17 and 403 both
     * ask for email verification. Any code not listed gives UNKNOWN_ERROR.
     */
    private fun loginFail(code: Int): SignInState {
        L.e(TAG, "login fail: code = $code")
        return when (code) {
            401 -> SignInState.AUTHENTICATION_ERROR
            17 -> SignInState.NEED_EMAIL_VERIFICATION
            403 -> SignInState.NEED_EMAIL_VERIFICATION
            10 -> SignInState.INVALID_APP_VERSION
            3 -> SignInState.AUTHENTICATION_ERROR
            else -> SignInState.UNKNOWN_ERROR
        }
    }

    private fun loginSuccess(data: TokenData?): SignInState {
        L.d(TAG, "loginSuccess, get User Profile , version: 1.2.1.1.0")
        // A null body still reports AUTHENTICATION_PASS, but no token or expiry is saved.
        if (data != null) {
            // expires_in is in seconds and is scaled to milliseconds before it is added to the
            // current time. For example, 3600 puts the expiry 3,600,000 ms (one hour) ahead.
            Config.tokenExpiresTime = DateTime.now().millis + data.expires_in * 1000
            Config.setTokenData(data.toJson())
        }
        return SignInState.AUTHENTICATION_PASS
    }

    suspend fun getUserProfile(): SignInState {
        val res = RetrofitClient.service.getUserProfile()
        return if (res.isSuccessful) {
            val data = res.body()
            // A successful response with an empty body leaves Config untouched but still returns
            // GET_PROFILE_SUCCESS.
            data?.let {
                L.d(TAG, "getUserProfile onSuccess > profile = $it")
                Config.userProfile = it
                Config.totalDistance = it.totalDistance
            }
            SignInState.GET_PROFILE_SUCCESS
        } else {
            L.e(TAG, "getUserProfile onFailure: ${res.code()}")
            SignInState.GET_USER_DATA_FAILURE
        }
    }

    suspend fun getUserSettings(): SignInState {
        val res = RetrofitClient.service.getUserSettings()
        return if (res.isSuccessful) {
            val settings = res.body()
            L.d(TAG, "getUserSettings onSuccess > settings = $settings")
            // The settings are saved before consent is checked. Consent leads to SIGNIN_TO_ROOT,
            // while missing consent or an empty body leads to SIGNIN_TO_EULA.
            settings?.let {
                Config.saveUserSettings(it)
                if (settings.eulaConsent) {
                    SignInState.SIGNIN_TO_ROOT
                } else {
                    SignInState.SIGNIN_TO_EULA
                }
            } ?: run {
                SignInState.SIGNIN_TO_EULA
            }
        } else {
            L.e(TAG, "getUserSettings onFailure: ${res.code()}")
            SignInState.GET_USER_DATA_FAILURE
        }
    }

    suspend fun signIn(username: String, password: String): SignInState {
        val inData = AuthPayload.OAuthInData.make(username, password)
        val res = RetrofitClient.auth.loginOAuth(inData)
        return if (res.isSuccessful) {
            // The email is stored only after a successful response, and before the token data is
            // saved.
            Config.email = username
            loginSuccess(res.body())
        }else {
            loginFail(res.code())
        }
    }

}
