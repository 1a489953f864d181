/*
 * Lists six pairing results as success and failure pairs for three steps.
 */
package com.galmetia.smartwheel.data.enums

enum class PairingState {
    COMPLETED,
    FAILURE,
    CHANGE_KEY_SUCCESS,
    CHANGE_KEY_FAILURE,
    CERTIFICATE_SUCCESS,
    CERTIFICATE_FAILURE,
}
