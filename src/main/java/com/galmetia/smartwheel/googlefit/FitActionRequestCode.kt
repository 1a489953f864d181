/*
 * Lists the Fit actions; each constant's ordinal is sent as the Android request code, so their
 * order matters.
 */
package com.galmetia.smartwheel.googlefit

enum class FitActionRequestCode {
    INSERT_AND_VERIFY_SESSION,
    INSERT_FAKE_SESSION,
    DELETE_SESSION
}
