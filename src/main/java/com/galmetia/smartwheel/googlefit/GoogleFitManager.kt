package com.galmetia.smartwheel.googlefit

const val TAG = "GoogleFitManager"
const val SAMPLE_SESSION_NAME = "Let's Eeyo"
