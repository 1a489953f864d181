/*
 * Creates ProfileViewModel instances ready for use. get calls the static provideInstance, which
 * constructs the view model with its no-argument constructor and only then assigns its repository
 * through ProfileViewModel_MembersInjector.injectRepository, so the repository field is still
 * unset while the constructor runs.
 */
package com.galmetia.smartwheel.viewmodel;

import com.galmetia.smartwheel.repository.ProfileRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<ProfileRepository> repositoryProvider;

  public ProfileViewModel_Factory(Provider<ProfileRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ProfileViewModel get() {
    return provideInstance(repositoryProvider);
  }

  public static ProfileViewModel_Factory create(
      Provider<ProfileRepository> repositoryProvider) {
    return new ProfileViewModel_Factory(repositoryProvider);
  }

  public static ProfileViewModel provideInstance(
      Provider<ProfileRepository> repositoryProvider) {
    ProfileViewModel instance = newProfileViewModel();
    // Each call to provideInstance pulls its own repository from the provider.
    ProfileViewModel_MembersInjector.injectRepository(instance, repositoryProvider.get());
    return instance;
  }

  public static ProfileViewModel newProfileViewModel() {
    return new ProfileViewModel();
  }
}
