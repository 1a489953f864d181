/*
 * Extends the fragment controller with loading a main page by index and with command listeners
 * that are registered and removed by tag.
 */
package com.galmetia.smartwheel.controller

interface IMainController : IFragmentController {
    fun loadMainPage(index: Int)
    fun registerCommandListener(tag: String?, listener: IControlCommandListener?)
    fun unregisterCommandListener(tag: String?)
}
