/*
 * Lists the kinds of control shown at the right of a settings row. Because the class is sealed, a
 * when over it can cover every case without an else.
 */
package com.galmetia.smartwheel.data.entities

sealed class RightIndicator {
    object Empty: RightIndicator()
    data class Arrow(val context : String = "") : RightIndicator()
    data class Checkbox(val checked : Boolean) : RightIndicator()
    data class ToggleButton(val checked  : Boolean) : RightIndicator()
    data class Selection(val selected : Boolean) : RightIndicator()
    object Update : RightIndicator()
}
