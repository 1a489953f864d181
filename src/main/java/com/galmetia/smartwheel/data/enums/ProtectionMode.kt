/*
 * Lists five protection modes; it carries no values and no parsing logic.
 */
package com.galmetia.smartwheel.data.enums

enum class ProtectionMode {
    NONE,
    UNKNOWN,
    SPEED_LIMITATION,
    FREEZE,
    OVERHEAT;

}
