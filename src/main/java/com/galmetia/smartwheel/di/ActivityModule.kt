/*
 * Builds the activity-level view models for ActivityComponent. Because each provider is marked
 * ActivityScope, Dagger calls it at most once per component and returns that cached instance
 * afterwards.
 */
package com.galmetia.smartwheel.di

import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.data.entities.BikeState
import com.galmetia.smartwheel.data.entities.ReportState
import com.galmetia.smartwheel.viewmodel.BikeStateViewModel
import com.galmetia.smartwheel.viewmodel.ReportStateViewModel

import dagger.Module
import dagger.Provides

@Module
class ActivityModule constructor(
        private val activity: RootActivity,
        private val mockMode: Boolean) {
    companion object {
        private const val TAG = "ActivityModule"
    }


    // View models start from the entities' default state
    @Provides
    @ActivityScope
    internal fun provideBikeStateViewModel(): BikeStateViewModel {
        return BikeStateViewModel(BikeState())
    }

    /**
     * Same caching rule as the bike view model: one ReportStateViewModel per ActivityComponent
     * instance.
     */
    @Provides
    @ActivityScope
    internal fun provideReportStateViewModel(): ReportStateViewModel {
        return ReportStateViewModel(ReportState())
    }
}
