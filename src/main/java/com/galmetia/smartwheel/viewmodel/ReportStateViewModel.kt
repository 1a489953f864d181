/*
 * Keeps a report screen's state in step with the wheel service. A binder callback turns service
 * commands into changes to the connection flag and log progress, and the public methods seed,
 * reset or update that state. initialState registers the callback and onCleared removes it, so
 * events arrive only between those two calls. The companion factory returns the activity
 * component's view model when one exists.
 */
package com.galmetia.smartwheel.viewmodel

import android.net.Uri
import com.airbnb.mvrx.BaseMvRxViewModel
import com.airbnb.mvrx.MvRxViewModelFactory
import com.airbnb.mvrx.ViewModelContext
import com.galmetia.smartwheel.data.entities.ReportState
import com.galmetia.smartwheel.data.enums.FLogState
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.service.SwxServBinderCallBack

private const val TAG = "ReportStateViewModel"

class ReportStateViewModel(
        initialState: ReportState
) : BaseMvRxViewModel<ReportState>(initialState, debugMode = false) {

    /**
     * Each branch changes state only through setState, and any command code the when does not
     * match is ignored.
     */
    private val swxServiceBinderCallback : SwxServBinderCallBack =
            object : SwxServBinderCallBack(1, 0) {

                override fun onSmartWheelCommandSub(smartWheelCommand: Int, data: IntArray) {
                    when (smartWheelCommand) {
                        110000 -> {
                            L.w(TAG, "device connected")

                            // Both reducers are queued in order: a STARTED log becomes CONTINUED,
                            // then the connected flag is set, and any other log state is left
                            // unchanged.
                            withState { state ->
                                if (state.logState === FLogState.STARTED) {
                                    setState { copy(logState = FLogState.CONTINUED) }
                                }

                                setState { copy(isBleConnected = true) }
                            }
                        }
                        110001 ->
                            L.w(TAG, "device disconnected").also {
                                setState { copy(isBleConnected = false)  }
                            }
                        // The error codes are read only for the log line, where a null result
                        // prints its length as "null".
                        110005 -> {
                            val errCodes = SwxServBinder.getErrorCode()
                            // data[0] is 0 when the error code read completed, otherwise it timed out
                            val timeout = data[0]
                            if (timeout == 0)
                                L.w(TAG, "get error code complete, length = ${errCodes?.size}").also {
                                    setState { copy(logState = FLogState.FINISHED) }
                                }
                            else
                                L.w(TAG, "get error code timeout, length = ${errCodes?.size}").also {
                                    setState { copy(logState = FLogState.CONTINUED) }
                                }
                        }
                        // Expects data to hold at least one element, which becomes currentIndex
                        // along with the STARTED state.
                        110004 ->
                            setState {
                                copy(logState = FLogState.STARTED,
                                        currentIndex = data[0])
                            }
                    }
                }
            }

    /**
     * Unregistering here stops the service from calling into a view model that is being destroyed.
     */
    override fun onCleared() {
        L.w(TAG, "onCleared")
        SwxServBinder.unregisterBinderCallBack(swxServiceBinderCallback)
        super.onCleared()
    }

    fun initialState() {
        SwxServBinder.registerBinderCallBack(swxServiceBinderCallback)

        setState {
            // The && short-circuits, so the connection is queried only when the binder is bound;
            // otherwise the flag is false.
            copy(isBleConnected = SwxServBinder.isBound() && SwxServBinder.isBleConnected(),
                    currentIndex = 800)
        }
    }

    /**
     * The callback stays registered, so later service commands still update the reset state.
     */
    fun reset() {
        setState {
            copy(logState = FLogState.INITIAL,
                    isBleConnected = false,
                    currentIndex = 0,
                    attachmentList = ArrayList<Uri>()
            )
        }
    }

    fun setAttachmentList(list: ArrayList<Uri>) {
        setState { copy(attachmentList = list) }
    }

    /**
     * Factory that reuses the activity's [ReportStateViewModel], or creates one with a default [ReportState].
     */
    companion object : MvRxViewModelFactory<ReportStateViewModel, ReportState> {

        /**
         * The state argument is ignored, and a newly built instance always starts from a default
         * ReportState.
         */
        override fun create(viewModelContext: ViewModelContext, state: ReportState): ReportStateViewModel {
            val keepAlive: ReportStateViewModel? = Config.activity?.let {
                it.activityComponent?.getReportVM()
            }
            return keepAlive ?: ReportStateViewModel(ReportState())
        }
    }
}
