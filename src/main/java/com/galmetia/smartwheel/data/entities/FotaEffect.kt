/*
 * Lists side effects as singleton objects of a sealed class, so a when over them can be
 * exhaustive.
 */
package com.galmetia.smartwheel.data.entities

sealed class FotaEffect {
    object DoPowerOff : FotaEffect()
    object StartFota : FotaEffect()
    object HandleFotaSuccess : FotaEffect()
    object HandleFotaFailure : FotaEffect()
    object HandleFotaCompleted : FotaEffect()
    object HandleStopFota : FotaEffect()
}
