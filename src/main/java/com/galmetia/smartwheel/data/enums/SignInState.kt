/*
 * Lists sign-in progress and outcome states, from INIT through success routes to several error
 * states.
 */
package com.galmetia.smartwheel.data.enums

enum class SignInState {
    INIT,
    AUTHENTICATION_PASS,
    GET_PROFILE_SUCCESS,
    SIGNIN_TO_ROOT,
    SIGNIN_TO_EULA,
    GET_USER_DATA_FAILURE,
    AUTHENTICATION_ERROR,
    INVALID_APP_VERSION,
    NEED_EMAIL_VERIFICATION,
    UNKNOWN_ERROR
}
