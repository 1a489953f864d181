/*
 * Fills the view model factory field of a PairingLoadingPage. injectMembers takes one factory from
 * the held provider and passes it to the static injectViewModelFactory, which only assigns the
 * field, so code that already holds a factory can call that method directly.
 */
package com.galmetia.smartwheel.ui.oobe;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PairingLoadingPage_MembersInjector implements MembersInjector<PairingLoadingPage> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public PairingLoadingPage_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<PairingLoadingPage> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new PairingLoadingPage_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(PairingLoadingPage instance) {
    // The provider is asked on every injection, not when the injector is built.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(PairingLoadingPage instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
