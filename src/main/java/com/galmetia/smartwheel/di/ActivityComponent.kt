/*
 * Dagger component for RootActivity: it injects the activity and exposes the two view models that
 * ActivityModule builds, which are cached once per component instance.
 */
package com.galmetia.smartwheel.di

import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.viewmodel.BikeStateViewModel
import com.galmetia.smartwheel.viewmodel.ReportStateViewModel

import dagger.Component

// RootActivity
@ActivityScope
@Component(modules = [ActivityModule::class])
interface ActivityComponent {
    fun inject(activity: RootActivity)

    fun getBikeVM(): BikeStateViewModel
    fun getReportVM(): ReportStateViewModel
}
