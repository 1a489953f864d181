/*
 * Produces SettingsViewModel instances with a repository attached. get hands off to the static
 * provideInstance, which constructs the view model with no arguments and afterwards sets its
 * repository field through SettingsViewModel_MembersInjector.injectRepository, meaning that field
 * is written only once the constructor has finished.
 */
package com.galmetia.smartwheel.viewmodel;

import com.galmetia.smartwheel.repository.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<SettingsRepository> repositoryProvider;

  public SettingsViewModel_Factory(Provider<SettingsRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public SettingsViewModel get() {
    return provideInstance(repositoryProvider);
  }

  public static SettingsViewModel_Factory create(
      Provider<SettingsRepository> repositoryProvider) {
    return new SettingsViewModel_Factory(repositoryProvider);
  }

  public static SettingsViewModel provideInstance(
      Provider<SettingsRepository> repositoryProvider) {
    SettingsViewModel instance = newSettingsViewModel();
    // Every new view model gets the repository returned by a separate provider call.
    SettingsViewModel_MembersInjector.injectRepository(instance, repositoryProvider.get());
    return instance;
  }

  public static SettingsViewModel newSettingsViewModel() {
    return new SettingsViewModel();
  }
}
