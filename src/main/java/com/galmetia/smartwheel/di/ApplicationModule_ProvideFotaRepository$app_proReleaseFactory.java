/*
 * Produces a FotaRepository from an ApplicationModule on every get, passing through
 * provideInstance and the proxy; this class keeps no instance of its own, so scoping must come
 * from a wrapping provider or the module.
 */
package com.galmetia.smartwheel.di;

import com.galmetia.smartwheel.repository.FotaRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideFotaRepository$app_proReleaseFactory implements Factory<FotaRepository> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideFotaRepository$app_proReleaseFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public FotaRepository get() {
    return provideInstance(module);
  }

  public static FotaRepository provideInstance(ApplicationModule module) {
    return proxyProvideFotaRepository$app_proRelease(module);
  }

  public static ApplicationModule_ProvideFotaRepository$app_proReleaseFactory create(
      ApplicationModule module) {
    return new ApplicationModule_ProvideFotaRepository$app_proReleaseFactory(module);
  }

  public static FotaRepository proxyProvideFotaRepository$app_proRelease(ApplicationModule instance) {
    // If the module's method returns null, checkNotNull throws with this message, so a missing
    // repository is reported where it is created.
    return Preconditions.checkNotNull(
        instance.provideFotaRepository$app_proRelease(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
