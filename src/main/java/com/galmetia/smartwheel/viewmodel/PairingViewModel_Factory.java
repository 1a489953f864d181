/*
 * Builds PairingViewModel instances with their repository filled in. get delegates to the static
 * provideInstance, which first creates the view model through its no-argument constructor and then
 * sets the repository field via PairingViewModel_MembersInjector.injectRepository, so that field
 * is written only after the constructor has returned.
 */
package com.galmetia.smartwheel.viewmodel;

import com.galmetia.smartwheel.repository.PairingRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PairingViewModel_Factory implements Factory<PairingViewModel> {
  private final Provider<PairingRepository> repositoryProvider;

  public PairingViewModel_Factory(Provider<PairingRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public PairingViewModel get() {
    return provideInstance(repositoryProvider);
  }

  public static PairingViewModel_Factory create(
      Provider<PairingRepository> repositoryProvider) {
    return new PairingViewModel_Factory(repositoryProvider);
  }

  public static PairingViewModel provideInstance(
      Provider<PairingRepository> repositoryProvider) {
    PairingViewModel instance = newPairingViewModel();
    // One repository is taken from the provider for each new view model.
    PairingViewModel_MembersInjector.injectRepository(instance, repositoryProvider.get());
    return instance;
  }

  public static PairingViewModel newPairingViewModel() {
    return new PairingViewModel();
  }
}
