/*
 * Supplies a SettingsPage with its view model factory field. injectMembers obtains a factory from
 * the provider kept in the constructor and forwards it to the static injectViewModelFactory, a
 * plain assignment that callers may also use directly with their own factory.
 */
package com.galmetia.smartwheel.ui.settings;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsPage_MembersInjector implements MembersInjector<SettingsPage> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public SettingsPage_MembersInjector(Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<SettingsPage> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new SettingsPage_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(SettingsPage instance) {
    // Nothing is cached here, so the provider decides what each call returns.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(SettingsPage instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
