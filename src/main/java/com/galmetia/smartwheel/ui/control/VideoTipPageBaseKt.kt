/*
 * Argument Bundle keys read by VideoTipPageBase pages and written by the code that builds their
 * arguments.
 */
@file:JvmName("VideoTipPageBaseKt")

package com.galmetia.smartwheel.ui.control

const val LAYOUT_RES = "layout_res"
const val FILE_RES = "file_res"
const val PAGE_INDEX = "page_index"
const val BUTTON_HEIGHT = "button_height"
const val TITLE = "title"
const val DESCRIPTION = "description"
