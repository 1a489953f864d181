/*
 * Carries a menu item name for toJson, with three names defined as companion constants.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.Expose

data class OpenMenuItemParam(
    @Expose
    val menuItemName: String?
) : JsonBase() {
    companion object {
        const val HELP = "help"
        const val PROFILE = "profile"
        const val SETTINGS = "settings"
    }
}
