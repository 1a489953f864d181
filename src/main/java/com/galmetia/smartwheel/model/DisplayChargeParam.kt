/*
 * Carries a nullable charging flag as a Gson-exposed field.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.Expose

data class DisplayChargeParam(
    @Expose val isCharge: Boolean?
): JsonBase()
