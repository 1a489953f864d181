/*
 * Sets the repository field of a PairingViewModel. injectMembers asks the stored provider for a
 * PairingRepository and passes it to the static injectRepository, a single field write that
 * PairingViewModel_Factory also calls directly after constructing a view model.
 */
package com.galmetia.smartwheel.viewmodel;

import com.galmetia.smartwheel.repository.PairingRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PairingViewModel_MembersInjector implements MembersInjector<PairingViewModel> {
  private final Provider<PairingRepository> repositoryProvider;

  public PairingViewModel_MembersInjector(Provider<PairingRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<PairingViewModel> create(
      Provider<PairingRepository> repositoryProvider) {
    return new PairingViewModel_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(PairingViewModel instance) {
    // The provider is queried on each injection, not once up front.
    injectRepository(instance, repositoryProvider.get());
  }

  public static void injectRepository(PairingViewModel instance, PairingRepository repository) {
    instance.repository = repository;
  }
}
