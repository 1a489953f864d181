/*
 * Assigns the repository field of a ProfileViewModel. injectMembers obtains a ProfileRepository
 * from the stored provider and forwards it to the static injectRepository, which
 * ProfileViewModel_Factory also uses directly right after building an instance.
 */
package com.galmetia.smartwheel.viewmodel;

import com.galmetia.smartwheel.repository.ProfileRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ProfileViewModel_MembersInjector implements MembersInjector<ProfileViewModel> {
  private final Provider<ProfileRepository> repositoryProvider;

  public ProfileViewModel_MembersInjector(Provider<ProfileRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<ProfileViewModel> create(
      Provider<ProfileRepository> repositoryProvider) {
    return new ProfileViewModel_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(ProfileViewModel instance) {
    // The repository is fetched afresh from the provider on every call.
    injectRepository(instance, repositoryProvider.get());
  }

  public static void injectRepository(ProfileViewModel instance, ProfileRepository repository) {
    instance.repository = repository;
  }
}
