/*
 * Lists four ordered states with integer codes 0 to 3 and parses a stored name back into a state.
 */
package com.galmetia.smartwheel.data.enums

import com.galmetia.smartwheel.helper.DEFAULT_TAG
import com.galmetia.smartwheel.log.L

enum class FLogState(val state: Int) {
    INITIAL(0),
    STARTED(1),
    CONTINUED(2),
    FINISHED(3);

    companion object {
        /**
         * Matches exact, case-sensitive constant names only; any unknown name is logged and falls
         * back to INITIAL.
         */
        fun fromString(state: String): FLogState {
            return try {
                FLogState.valueOf(state)
            } catch (ex: IllegalArgumentException) {
                L.d(DEFAULT_TAG, "INVALID FLogState state: $state | $ex")
                INITIAL
            }
        }
    }
}
