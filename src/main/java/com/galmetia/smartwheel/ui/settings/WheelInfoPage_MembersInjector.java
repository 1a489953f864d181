/*
 * Assigns the view model factory field of a WheelInfoPage. injectMembers draws one factory from
 * the stored provider and passes it to the static injectViewModelFactory, which performs only that
 * field write and can be called directly when a factory is already at hand.
 */
package com.galmetia.smartwheel.ui.settings;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WheelInfoPage_MembersInjector implements MembersInjector<WheelInfoPage> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public WheelInfoPage_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<WheelInfoPage> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new WheelInfoPage_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(WheelInfoPage instance) {
    // The provider is queried here on every call, not in the constructor.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(WheelInfoPage instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
