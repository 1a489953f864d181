/*
 * Wraps an ApplicationModule so a ProfileRepository can be requested through the Factory
 * interface; every request goes get, provideInstance, proxy, module method, with no result stored
 * between calls.
 */
package com.galmetia.smartwheel.di;

import com.galmetia.smartwheel.repository.ProfileRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideProfileRepository$app_proReleaseFactory implements Factory<ProfileRepository> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideProfileRepository$app_proReleaseFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public ProfileRepository get() {
    return provideInstance(module);
  }

  public static ProfileRepository provideInstance(ApplicationModule module) {
    return proxyProvideProfileRepository$app_proRelease(module);
  }

  public static ApplicationModule_ProvideProfileRepository$app_proReleaseFactory create(
      ApplicationModule module) {
    return new ApplicationModule_ProvideProfileRepository$app_proReleaseFactory(module);
  }

  public static ProfileRepository proxyProvideProfileRepository$app_proRelease(
      ApplicationModule instance) {
    // checkNotNull throws a NullPointerException with this message if the module yields null,
    // which keeps the non-null contract of the provider.
    return Preconditions.checkNotNull(
        instance.provideProfileRepository$app_proRelease(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
