/*
 * Chooses between a cancel and a back style for a navigation button.
 */
package com.galmetia.smartwheel.data.enums

enum class NavButtonStyle {
    CANCEL,
    BACK,
}
