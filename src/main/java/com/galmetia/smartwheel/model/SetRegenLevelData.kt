/*
 * Gson request body holding one @Expose integer level, which defaults to 0.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.Expose

data class SetRegenLevelData(
        @Expose val level: Int = 0
)
