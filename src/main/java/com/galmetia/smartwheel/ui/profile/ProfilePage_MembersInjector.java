/*
 * Gives a ProfilePage its view model factory. injectMembers asks the stored provider for a factory
 * and hands it to the static injectViewModelFactory, which just assigns the page's field; nothing
 * else on the page is touched.
 */
package com.galmetia.smartwheel.ui.profile;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ProfilePage_MembersInjector implements MembersInjector<ProfilePage> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public ProfilePage_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<ProfilePage> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new ProfilePage_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(ProfilePage instance) {
    // Each injection makes a fresh request to the provider rather than reusing an earlier result.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(ProfilePage instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
