/*
 * Carries a nullable integer level as a Gson-exposed field.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.Expose

data class DisplayLevelParam(
    @Expose val level: Int?
): JsonBase()
