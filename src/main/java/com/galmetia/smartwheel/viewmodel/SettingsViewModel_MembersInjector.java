/*
 * Fills the repository field of a SettingsViewModel that already exists. injectMembers fetches a
 * SettingsRepository from the provider on each call and assigns it through the static
 * injectRepository. injectRepository can also be called directly with a repository in hand.
 */
package com.galmetia.smartwheel.viewmodel;

import com.galmetia.smartwheel.repository.SettingsRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets repository on a view model built elsewhere.
 */
public final class SettingsViewModel_MembersInjector implements MembersInjector<SettingsViewModel> {
  private final Provider<SettingsRepository> repositoryProvider;

  public SettingsViewModel_MembersInjector(Provider<SettingsRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<SettingsViewModel> create(
      Provider<SettingsRepository> repositoryProvider) {
    return new SettingsViewModel_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(SettingsViewModel instance) {
    injectRepository(instance, repositoryProvider.get());
  }

  public static void injectRepository(SettingsViewModel instance, SettingsRepository repository) {
    // The field is written directly, so repository must be visible from this package.
    instance.repository = repository;
  }
}
