/*
 * Holds an assist level that defaults to 0 and is marked with @Expose.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.Expose

data class SetAssistLevelData(
    @Expose
    val level: Int = 0
)
