/*
 * Declares eight callback hooks: four take a command string, one of them nullable, and the rest
 * take no arguments.
 */
package com.galmetia.smartwheel.ui

interface IWebViewCallback {
    fun readyToGo()

    fun vibrate()

    fun syncStatus()

    fun openMenuItem(command: String?)

    fun setMode(command: String)

    fun setRegion(command: String)

    fun setSelectionOpen(command: String)

    fun standby()
}
