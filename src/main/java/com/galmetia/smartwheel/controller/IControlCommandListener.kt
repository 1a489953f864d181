/*
 * Listener contract with load and unload hooks and a query for the loaded state.
 */
package com.galmetia.smartwheel.controller

interface IControlCommandListener {
    fun onLoad()
    fun onUnload()
    fun isLoaded(): Boolean
}
