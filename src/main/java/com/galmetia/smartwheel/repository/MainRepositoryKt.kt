/*
 * Package-level log tag that MainRepository uses, since it declares no TAG of its own.
 */
package com.galmetia.smartwheel.repository

const val TAG = "MainRepository"
