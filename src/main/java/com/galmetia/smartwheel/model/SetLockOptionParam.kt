package com.galmetia.smartwheel.model

import com.google.gson.annotations.Expose

/**
 * Params to set lock option
 */
data class SetLockOptionParam(@Expose val enable: Boolean?) : JsonBase()
