/*
 * Log tag used for MainPageView's debug output in this package.
 */
package com.galmetia.smartwheel.ui

const val TAG = "MainPageView"
