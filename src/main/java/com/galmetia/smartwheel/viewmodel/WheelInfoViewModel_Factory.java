/*
 * Creates WheelInfoViewModel instances backed by a FotaRepository. get delegates to the static
 * provideInstance, which builds the view model with its no-argument constructor and then sets its
 * repository field through WheelInfoViewModel_MembersInjector.injectRepository, so the repository
 * is attached only after the constructor returns.
 */
package com.galmetia.smartwheel.viewmodel;

import com.galmetia.smartwheel.repository.FotaRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WheelInfoViewModel_Factory implements Factory<WheelInfoViewModel> {
  private final Provider<FotaRepository> repositoryProvider;

  public WheelInfoViewModel_Factory(Provider<FotaRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public WheelInfoViewModel get() {
    return provideInstance(repositoryProvider);
  }

  public static WheelInfoViewModel_Factory create(
      Provider<FotaRepository> repositoryProvider) {
    return new WheelInfoViewModel_Factory(repositoryProvider);
  }

  public static WheelInfoViewModel provideInstance(
      Provider<FotaRepository> repositoryProvider) {
    WheelInfoViewModel instance = newWheelInfoViewModel();
    // The repository comes from one provider call per new view model.
    WheelInfoViewModel_MembersInjector.injectRepository(instance, repositoryProvider.get());
    return instance;
  }

  public static WheelInfoViewModel newWheelInfoViewModel() {
    return new WheelInfoViewModel();
  }
}
