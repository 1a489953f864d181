/*
 * Single-method contract that takes a page, a clearStack flag and an integer direction.
 */
package com.galmetia.smartwheel.controller

import com.galmetia.smartwheel.ui.control.BaseFragment

interface IFragmentController {
    fun loadPage(page: BaseFragment?, clearStack: Boolean, direction: Int)
}
