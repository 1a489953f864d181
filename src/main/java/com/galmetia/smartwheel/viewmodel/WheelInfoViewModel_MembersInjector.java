/*
 * Sets the repository field of a WheelInfoViewModel to a FotaRepository. injectMembers fetches one
 * from the stored provider and passes it to the static injectRepository, a plain field write that
 * WheelInfoViewModel_Factory also invokes directly after construction.
 */
package com.galmetia.smartwheel.viewmodel;

import com.galmetia.smartwheel.repository.FotaRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WheelInfoViewModel_MembersInjector implements MembersInjector<WheelInfoViewModel> {
  private final Provider<FotaRepository> repositoryProvider;

  public WheelInfoViewModel_MembersInjector(Provider<FotaRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<WheelInfoViewModel> create(
      Provider<FotaRepository> repositoryProvider) {
    return new WheelInfoViewModel_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(WheelInfoViewModel instance) {
    // The provider is asked again every time this method runs.
    injectRepository(instance, repositoryProvider.get());
  }

  public static void injectRepository(WheelInfoViewModel instance, FotaRepository repository) {
    instance.repository = repository;
  }
}
