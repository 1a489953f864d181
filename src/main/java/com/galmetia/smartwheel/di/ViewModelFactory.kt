/*
 * ViewModelProvider factory: finds the Dagger provider keyed by the requested class and asks it
 * for an instance.
 */
package com.galmetia.smartwheel.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

@Singleton
class ViewModelFactory @Inject constructor(
    private val viewModels: MutableMap<Class<out ViewModel>, Provider<ViewModel>>
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST") override fun<T: ViewModel> create(modelClass: Class<T>): T =
        viewModels[modelClass]?.get() as T
}
