package com.galmetia.smartwheel

import com.galmetia.smartwheel.data.enums.MeasureUnit

object Constants {
    /**
     * The dashboard page's unit parameter, by MeasureUnit.value.
     */
    @JvmField
    val MEASURE_UNIT: Map<Int, String> = MeasureUnit.values().associate { it.value to it.paramValue }
}
