/*
 * Lists states as singleton objects of a sealed class, so each state has exactly one instance.
 */
package com.galmetia.smartwheel.data.entities

sealed class FotaState {
    object Idle : FotaState()
    object PoweringOff : FotaState()
    object FotaStarted : FotaState()
    object FotaFailed : FotaState()
    object Rebooting : FotaState()
    object FotaCompleted : FotaState()
}
