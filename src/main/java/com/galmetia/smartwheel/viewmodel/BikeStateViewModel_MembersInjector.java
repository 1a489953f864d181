/*
 * Sets the mainRepository field of a BikeStateViewModel. injectMembers fetches a MainRepository
 * from the held provider and hands it to the static injectMainRepository, which simply assigns the
 * field, so a caller with a repository already in hand can skip the provider.
 */
package com.galmetia.smartwheel.viewmodel;

import com.galmetia.smartwheel.repository.MainRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BikeStateViewModel_MembersInjector implements MembersInjector<BikeStateViewModel> {
  private final Provider<MainRepository> mainRepositoryProvider;

  public BikeStateViewModel_MembersInjector(Provider<MainRepository> mainRepositoryProvider) {
    this.mainRepositoryProvider = mainRepositoryProvider;
  }

  public static MembersInjector<BikeStateViewModel> create(
      Provider<MainRepository> mainRepositoryProvider) {
    return new BikeStateViewModel_MembersInjector(mainRepositoryProvider);
  }

  @Override
  public void injectMembers(BikeStateViewModel instance) {
    // The repository is requested from the provider each time this runs.
    injectMainRepository(instance, mainRepositoryProvider.get());
  }

  public static void injectMainRepository(BikeStateViewModel instance,
      MainRepository mainRepository) {
    instance.mainRepository = mainRepository;
  }
}
