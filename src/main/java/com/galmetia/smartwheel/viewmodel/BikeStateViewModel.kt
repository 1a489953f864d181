package com.galmetia.smartwheel.viewmodel

/**
 * File-private so it does not clash with the companion TAG constants.
 */
private const val TAG = "BikeStateViewModel"
private const val STILL_THRESHOLD = 6000
