/*
 * Fills the repository field of a SignInViewModel. injectMembers takes a SignInRepository from the
 * held provider and passes it to the static injectRepository, which only assigns the field and is
 * also called directly by SignInViewModel_Factory after construction.
 */
package com.galmetia.smartwheel.viewmodel;

import com.galmetia.smartwheel.repository.SignInRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SignInViewModel_MembersInjector implements MembersInjector<SignInViewModel> {
  private final Provider<SignInRepository> repositoryProvider;

  public SignInViewModel_MembersInjector(Provider<SignInRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<SignInViewModel> create(
      Provider<SignInRepository> repositoryProvider) {
    return new SignInViewModel_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(SignInViewModel instance) {
    // A fresh provider request is made on each injection.
    injectRepository(instance, repositoryProvider.get());
  }

  public static void injectRepository(SignInViewModel instance, SignInRepository repository) {
    instance.repository = repository;
  }
}
