/*
 * Carries a nullable dark-mode flag as a Gson-exposed field.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.Expose

data class DisplayDarkModeParam(
    @Expose val isDarkMode: Boolean?
): JsonBase()
