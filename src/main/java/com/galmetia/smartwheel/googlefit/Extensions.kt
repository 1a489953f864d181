/*
 * Adds read-only time strings to Fit sessions and data points. Each getter reads the start or end
 * time in milliseconds and formats it with the default locale's time-only DateFormat, so the date
 * is left out.
 */
package com.galmetia.smartwheel.googlefit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Session

import java.text.DateFormat
import java.util.concurrent.TimeUnit

// time string
val Session.startTimeString: String
    get() {
        // The result holds only the time, so two sessions on different days can print the same
        // string.
        return DateFormat.getTimeInstance().format(getStartTime(TimeUnit.MILLISECONDS))
    }

// time string
val Session.endTimeString: String
    get() {
        return DateFormat.getTimeInstance().format(getEndTime(TimeUnit.MILLISECONDS))
    }

// time string
val DataPoint.startTimeString: String
    get() {
        return DateFormat.getTimeInstance().format(getStartTime(TimeUnit.MILLISECONDS))
    }

// time string
val DataPoint.endTimeString: String
    get() {
        return DateFormat.getTimeInstance().format(getEndTime(TimeUnit.MILLISECONDS))
    }
