/*
 * Builds SignInViewModel instances with their repository set. get forwards to the static
 * provideInstance, which first calls the no-argument constructor and then assigns the repository
 * field through SignInViewModel_MembersInjector.injectRepository, so the field is only filled
 * after construction completes.
 */
package com.galmetia.smartwheel.viewmodel;

import com.galmetia.smartwheel.repository.SignInRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SignInViewModel_Factory implements Factory<SignInViewModel> {
  private final Provider<SignInRepository> repositoryProvider;

  public SignInViewModel_Factory(Provider<SignInRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public SignInViewModel get() {
    return provideInstance(repositoryProvider);
  }

  public static SignInViewModel_Factory create(
      Provider<SignInRepository> repositoryProvider) {
    return new SignInViewModel_Factory(repositoryProvider);
  }

  public static SignInViewModel provideInstance(
      Provider<SignInRepository> repositoryProvider) {
    SignInViewModel instance = newSignInViewModel();
    // The provider is asked for a repository once per created view model.
    SignInViewModel_MembersInjector.injectRepository(instance, repositoryProvider.get());
    return instance;
  }

  public static SignInViewModel newSignInViewModel() {
    return new SignInViewModel();
  }
}
