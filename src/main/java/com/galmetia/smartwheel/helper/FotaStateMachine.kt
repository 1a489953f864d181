/*
 * Runs a wheel firmware update as a Tinder StateMachine that moves from Idle through power-off,
 * upload and reboot to completion, or to failure. Callers feed FotaEvents into fotaStateMachine,
 * and the onTransition listener performs each valid transition's side effect. Those effects send
 * wheel commands through SwxServBinder, update Config, log analytics or navigate from the given
 * view. fotaStartTime is written by StartFota and read by HandleFotaSuccess, and
 * Config.showFotaSuccess is set on success and checked after reconnection.
 */
package com.galmetia.smartwheel.helper

import android.view.View
import androidx.navigation.Navigation
import com.galmetia.smartwheel.data.entities.FotaEffect
import com.galmetia.smartwheel.data.entities.FotaEvent
import com.galmetia.smartwheel.data.entities.FotaState
import com.galmetia.smartwheel.data.enums.FinishRideReason
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.EeyoBehavior
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.ui.settings.fota.FotaUploadingPageDirections
import com.galmetia.smartwheel.webapi.model.HttpResponse
import com.tinder.StateMachine

class FotaStateMachine(val view: View) {
    /**
     * Milliseconds since the epoch when the upload began; FotaSuccess is only handled in
     * FotaStarted, which only StartFota enters, so success duration is always measured from a real
     * start.
     */
    private var fotaStartTime: Long = 0

    val fotaStateMachine = StateMachine.create<
            FotaState, FotaEvent, FotaEffect> {
        initialState(FotaState.Idle)

        state<FotaState.Idle> {
            on<FotaEvent.TryPowerOff> {
                // From Idle the wheel may already be off, so WheelPoweredOff below skips the
                // power-off request and starts the upload directly.
                transitionTo(FotaState.PoweringOff, FotaEffect.DoPowerOff)
            }

            on<FotaEvent.WheelPoweredOff> {
                transitionTo(FotaState.FotaStarted, FotaEffect.StartFota)
            }

            on<FotaEvent.FotaFailure> {
                transitionTo(FotaState.FotaFailed, FotaEffect.HandleFotaFailure)
            }
        }

        state<FotaState.PoweringOff> {
            on<FotaEvent.WheelPoweredOff> {
                transitionTo(FotaState.FotaStarted, FotaEffect.StartFota)
            }

            on<FotaEvent.PowerOffFailed> {
                transitionTo(FotaState.FotaFailed, FotaEffect.HandleFotaFailure)
            }

            on<FotaEvent.FotaFailure> {
                transitionTo(FotaState.FotaFailed, FotaEffect.HandleFotaFailure)
            }
        }

        // While uploading, a wheel disconnect counts as failure, and StopFota returns to Idle so
        // another attempt can start.
        state<FotaState.FotaStarted> {
            on<FotaEvent.FotaSuccess> {
                // Success does not finish the flow; completion waits for the wheel to reconnect
                // after rebooting.
                transitionTo(FotaState.Rebooting, FotaEffect.HandleFotaSuccess)
            }

            on<FotaEvent.FotaFailure> {
                transitionTo(FotaState.FotaFailed, FotaEffect.HandleFotaFailure)
            }

            on<FotaEvent.WheelDisconnected> {
                transitionTo(FotaState.FotaFailed, FotaEffect.HandleFotaFailure)
            }

            on<FotaEvent.StopFota> {
                transitionTo(FotaState.Idle, FotaEffect.HandleStopFota)
            }
        }

        state<FotaState.Rebooting> {
            on<FotaEvent.WheelConnected> {
                transitionTo(FotaState.FotaCompleted, FotaEffect.HandleFotaCompleted)
            }
        }

        // FotaCompleted handles no events, and FotaFailed only stops an upload that may still run,
        // so once reached, every other event is ignored.
        state<FotaState.FotaCompleted> {
        }

        state<FotaState.FotaFailed> {
            on<FotaEvent.StopFota> {
                // Stays in FotaFailed but still runs HandleStopFota, so an upload still in
                // progress can be stopped after failure.
                dontTransition(FotaEffect.HandleStopFota)
            }
        }

        onTransition {
            // Events a state does not declare yield an invalid transition, which returns here
            // without any effect.
            when (val validTransition = it as? StateMachine.Transition.Valid ?: return@onTransition) {
                else -> { when (validTransition.sideEffect) {
                    FotaEffect.DoPowerOff -> {
                        L.d(TAG, "FotaEffect.DoLock")
                        SwxServBinder.doWheelOff()
                        // The ride is finished as soon as power-off is requested, before
                        // WheelPoweredOff confirms it.
                        EeyoBehavior.finishRiding(FinishRideReason.WHEEL_OFF)
                    }
                    FotaEffect.StartFota -> {
                        L.d(TAG, "FotaEffect.StartFota")
                        // Timestamp is taken before the upload command, so the logged duration
                        // includes the whole transfer.
                        fotaStartTime = System.currentTimeMillis()
                        SwxServBinder.doStopPackInfo()
                        SwxServBinder.doFota()
                    }
                    FotaEffect.HandleFotaSuccess -> {
                        L.d(TAG, "FotaEffect.HandleFotaSuccess")
                        // Set before parsing, so the success page is still shown on reconnect even
                        // when the analytics below are skipped.
                        Config.showFotaSuccess = true
                        val fotaOutData = Config.fotaCheckUpdate?.let { json ->
                            JsonUtils.deserialize(json, HttpResponse.FotaCheckUpdateOutData::class.java)
                        }
                        // If no update-check JSON is stored or it fails to yield data, neither
                        // analytics nor onFotaUpdateCompleted run; for a start at 1000 and success
                        // at 61000, 60000 ms is logged.
                        fotaOutData?.let { data->
                            val updateTime = System.currentTimeMillis() - fotaStartTime
                            AnalyticManager.logFotaComplete(
                                updateTime,
                                Config.ecuFWVersion,
                                data.latestVersion
                            )
                            EeyoBehavior.onFotaUpdateCompleted()
                        }

                    }
                    FotaEffect.HandleFotaFailure -> {
                        L.d(TAG, "FotaEffect.HandleFotaFailure")
                        // Leaves the uploading page by one step back in the navigation stack of
                        // the view's controller.
                        Navigation.findNavController(view).navigateUp()
                    }
                    FotaEffect.HandleFotaCompleted -> {
                        L.d(TAG, "FotaEffect.HandleFotaCompleted")
                        // Not cleared here, so a flag left from an earlier success would also lead
                        // to the success page.
                        if (Config.showFotaSuccess) {
                            Navigation.findNavController(view)
                                .navigateSafe(FotaUploadingPageDirections.actionFotaUploadingToFotaSuccess())
                        }
                    }
                    FotaEffect.HandleStopFota -> {
                        L.d(TAG, "FotaEffect.HandleStopFota")
                        SwxServBinder.stopFota()
                    }
                    // A transition without a side effect does nothing.
                    null -> {}
                }
                // Ending the branch with Unit keeps the inner when a statement.
                Unit
                }
            }
        }
    }

    companion object {
        const val TAG = "FotaStateMachine"
    }
}
