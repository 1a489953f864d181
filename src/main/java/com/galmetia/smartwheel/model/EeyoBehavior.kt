package com.galmetia.smartwheel.model

// The number of seconds in a minute
private const val SIXTY_SECONDS = 60

// The number of milliseconds in a minute
private const val ONE_MINUTES_MILLISECONDS = 60000

/**
 * 60000 * 10 = 600000 ms, ten minutes.
 */
private const val TEN_MINUTES_MILLISECONDS = ONE_MINUTES_MILLISECONDS * 10
/**
 * 600000 * 3 = 1800000 ms, thirty minutes.
 */
private const val THIRTY_MINUTES_MILLISECONDS = TEN_MINUTES_MILLISECONDS * 3

private const val TAG = "EeyoBehavior"
