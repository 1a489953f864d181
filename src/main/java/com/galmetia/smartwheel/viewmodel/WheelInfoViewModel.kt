/*
 * Exposes a FOTA update check to the UI. fotaUpdate is the repository's own LiveData,
 * checkFotaUpdate refreshes it through launchDataLoad, and clearFota hands clearing to the
 * repository.
 */
package com.galmetia.smartwheel.viewmodel

import androidx.lifecycle.LiveData

import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.repository.FotaRepository
import com.galmetia.smartwheel.webapi.model.HttpResponse

import javax.inject.Inject

import kotlinx.coroutines.Job

class WheelInfoViewModel @Inject constructor() : BaseViewModel() {

    companion object {
        const val TAG = "WheelInfoViewModel"
    }

    @Inject
    lateinit var repository: FotaRepository

    val fotaUpdate: LiveData<HttpResponse.FotaCheckUpdateOutData>

    init {
        // Injection must run before the next statement, because reading the lateinit repository
        // before it is injected throws.
        App.appComponent.inject(this)
        fotaUpdate = repository.fotaUpdate
    }

    fun checkFotaUpdate(): Job = launchDataLoad {
        repository.checkFotaUpdate()
    }

    fun clearFota() {
        repository.clearFota()
    }

}
