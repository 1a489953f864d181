/*
 * Converts numeric charging codes into states; any unknown code is treated as not charging.
 */
package com.galmetia.smartwheel.data.enums

enum class ChargingState(val state: Int) {
  NO_CHARGING(0),
  CHARGING(1),
  CHARGING_FINISH(2),
  CHARGING_INVALID(3),

  ;

  companion object {

    private const val TAG = "ChargingState"

    /**
     * A code with no match, such as 5 or -1, returns NO_CHARGING.
     */
    @JvmStatic
    fun fromInt(state: Int): ChargingState {
      return enumValues<ChargingState>().firstOrNull { it.state.equals(state) } ?: NO_CHARGING
    }
  }
}
