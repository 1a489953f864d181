/*
 * Gson request body holding one @Expose integer mode, which defaults to 0.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.Expose

data class SetModeData(
        @Expose
        val mode: Int = 0
)
