/*
 * Host contract that exposes a main controller, which may be null.
 */
package com.galmetia.smartwheel.controller

interface IMainControlHost {
    val mainController: IMainController?
}
