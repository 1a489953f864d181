/*
 * Carries a nullable connection flag as a Gson-exposed field.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.Expose

data class DisplayConnectionParam(
    @Expose val isConnect: Boolean?
): JsonBase()
