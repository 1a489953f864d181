package com.galmetia.smartwheel.googlefit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Session

import java.text.DateFormat
import java.util.concurrent.TimeUnit

// time string
val Session.startTimeString: String
    get() {
        val startTime = DateFormat.getTimeInstance().format(getStartTime(TimeUnit.MILLISECONDS))
        return startTime
    }

// time string
val Session.endTimeString: String
    get() {
        val endTime = DateFormat.getTimeInstance().format(getEndTime(TimeUnit.MILLISECONDS))
        return endTime
    }

// time string
val DataPoint.startTimeString: String
    get() {
        val startTime = DateFormat.getTimeInstance().format(getStartTime(TimeUnit.MILLISECONDS))
        return startTime
    }

// time string
val DataPoint.endTimeString: String
    get() {
        val endTime = DateFormat.getTimeInstance().format(getEndTime(TimeUnit.MILLISECONDS))
        return endTime
    }
