/*
 * Registers five view models, keyed by class, in the map that ViewModelFactory receives, and binds
 * that factory as the ViewModelProvider.Factory. Binds only aliases types, so each view model
 * class needs its own injectable constructor for Dagger to build it. A class missing here has no
 * entry in the map.
 */
package com.galmetia.smartwheel.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galmetia.smartwheel.viewmodel.PairingViewModel
import com.galmetia.smartwheel.viewmodel.ProfileViewModel
import com.galmetia.smartwheel.viewmodel.SettingsViewModel
import com.galmetia.smartwheel.viewmodel.SignInViewModel
import com.galmetia.smartwheel.viewmodel.WheelInfoViewModel

import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap

@Module
abstract class ViewModelModule {

    /**
     * Whoever injects ViewModelProvider.Factory gets the singleton ViewModelFactory.
     */
    @Binds
    internal abstract fun bindViewModelFactory(factory: ViewModelFactory):
            ViewModelProvider.Factory


    /**
     * Entries are Providers, so an instance is built only when the factory asks for one. The key
     * must equal the class passed to the factory.
     */
    @Binds
    @IntoMap
    @ViewModelKey(PairingViewModel::class)
    internal abstract fun providePairingViewModel(viewModel: PairingViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(SignInViewModel::class)
    internal abstract fun provideSignInViewModel(viewModel: SignInViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(ProfileViewModel::class)
    internal abstract fun provideProfileViewModel(viewModel: ProfileViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(SettingsViewModel::class)
    internal abstract fun provideSettingsViewModel(viewModel: SettingsViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(WheelInfoViewModel::class)
    internal abstract fun provideWheelInfoViewModel(viewModel: WheelInfoViewModel): ViewModel


}
