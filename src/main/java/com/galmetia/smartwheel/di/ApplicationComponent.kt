/*
 * Application-wide Dagger component that combines ApplicationModule and ViewModelModule and
 * performs member injection on the app, five fragments and six view models. Each inject call fills
 * that object's Inject-annotated fields and methods from these bindings, so it has to run before
 * those fields are read.
 */
package com.galmetia.smartwheel.di

import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.ui.oobe.PairingLoadingPage
import com.galmetia.smartwheel.ui.oobe.SignInPage
import com.galmetia.smartwheel.ui.profile.ProfilePage
import com.galmetia.smartwheel.ui.settings.SettingsPage
import com.galmetia.smartwheel.ui.settings.WheelInfoPage
import com.galmetia.smartwheel.viewmodel.BikeStateViewModel
import com.galmetia.smartwheel.viewmodel.PairingViewModel
import com.galmetia.smartwheel.viewmodel.ProfileViewModel
import com.galmetia.smartwheel.viewmodel.SettingsViewModel
import com.galmetia.smartwheel.viewmodel.SignInViewModel
import com.galmetia.smartwheel.viewmodel.WheelInfoViewModel

import dagger.Component

import javax.inject.Singleton

@Singleton
@Component(modules = [ApplicationModule::class, ViewModelModule::class])
interface ApplicationComponent {

    fun inject(app: App)
    fun inject(fragment: PairingLoadingPage)
    fun inject(fragment: SignInPage)
    fun inject(fragment: ProfilePage)
    fun inject(fragment: SettingsPage)
    fun inject(fragment: WheelInfoPage)

    /**
     * These calls fill fields on view models that already exist; BikeStateViewModel, for instance,
     * is constructed by ActivityModule, not by this component.
     */
    fun inject(viewModel: BikeStateViewModel)
    fun inject(viewModel: PairingViewModel)
    fun inject(viewModel: SignInViewModel)
    fun inject(viewModel: ProfileViewModel)
    fun inject(viewModel: SettingsViewModel)
    fun inject(viewModel: WheelInfoViewModel)
}
