/*
 * Delivers a SettingsRepository from an ApplicationModule; a new call into the module happens on
 * each get, so whether callers share one repository is decided by the module or by any caching
 * provider placed around this factory.
 */
package com.galmetia.smartwheel.di;

import com.galmetia.smartwheel.repository.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideSettingsRepository$app_proReleaseFactory implements Factory<SettingsRepository> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideSettingsRepository$app_proReleaseFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public SettingsRepository get() {
    return provideInstance(module);
  }

  public static SettingsRepository provideInstance(ApplicationModule module) {
    return proxyProvideSettingsRepository$app_proRelease(module);
  }

  public static ApplicationModule_ProvideSettingsRepository$app_proReleaseFactory create(
      ApplicationModule module) {
    return new ApplicationModule_ProvideSettingsRepository$app_proReleaseFactory(module);
  }

  public static SettingsRepository proxyProvideSettingsRepository$app_proRelease(
      ApplicationModule instance) {
    // A null result is not passed through: checkNotNull throws a NullPointerException carrying
    // this message.
    return Preconditions.checkNotNull(
        instance.provideSettingsRepository$app_proRelease(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
