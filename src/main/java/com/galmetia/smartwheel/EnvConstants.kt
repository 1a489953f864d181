/*
 * Holds base URLs as compile-time constants, each ending in a slash.
 */
package com.galmetia.smartwheel

const val MY_GGR_URL = "https://account.example/"

const val SERVICE_HOST = "https://service.example/"

const val GLOBAL_SERVICE_HOST = "https://redirect.example/"
