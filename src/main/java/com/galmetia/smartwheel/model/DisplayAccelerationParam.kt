/*
 * Carries nullable x, y and z acceleration values as Gson-exposed fields.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.Expose

data class DisplayAccelerationParam(
    @Expose val x: Float?,
    @Expose val y: Float?,
    @Expose val z: Float?
): JsonBase()
