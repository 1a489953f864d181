/*
 * Callbacks a main-page view implements; only isPaused returns a value to the caller.
 */
package com.galmetia.smartwheel.ui.viewinterface

interface IMainPageView {
    fun onMotorModeChanged()
    fun onWheelOff()
    fun onMenuItemSelected(menu: String)
    fun onSyncStatus()
    fun onSelectionOpen(isOpen: Boolean)
    fun isPaused(): Boolean
    fun enableEcoMode()
}
