/*
 * Lists five pairing error outcomes, NONE among them, with no attached data.
 */
package com.galmetia.smartwheel.data.enums

enum class PairingError {
    NONE,
    SOMETHING_WRONG,
    UNABLE_PAIR,
    HAS_BEEN_PAIRED,
    TOKEN_INVALID,
}
