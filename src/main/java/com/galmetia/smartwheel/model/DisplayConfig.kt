/*
 * Carries nullable language and unit; model defaults to an empty string.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.Expose

data class DisplayConfig(
    @Expose val language: String?,
    @Expose val unit: String?,
    @Expose val model: String? = ""
): JsonBase()
