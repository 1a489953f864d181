/*
 * Sets the view model factory field on a SignInPage. injectMembers gets one factory from the
 * stored provider and routes it through the static injectViewModelFactory, whose single job is the
 * field write; that static method also serves callers holding a factory already.
 */
package com.galmetia.smartwheel.ui.oobe;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SignInPage_MembersInjector implements MembersInjector<SignInPage> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public SignInPage_MembersInjector(Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<SignInPage> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new SignInPage_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(SignInPage instance) {
    // The factory is resolved at injection time, once per call.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(SignInPage instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
