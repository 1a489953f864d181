/*
 * Gson request body holding one @Expose integer region, which defaults to 0.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.Expose

data class SetRegionData(
        @Expose val region: Int = 0
)
