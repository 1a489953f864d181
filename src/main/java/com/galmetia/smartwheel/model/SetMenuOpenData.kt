/*
 * Gson request body holding one @Expose flag for whether the menu is open.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.Expose

data class SetMenuOpenData(
        @Expose val isOpen: Boolean?
)
