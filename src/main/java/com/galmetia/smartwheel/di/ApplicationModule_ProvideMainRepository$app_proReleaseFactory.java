/*
 * Builds a MainRepository by asking an ApplicationModule for it; create and the constructor only
 * store the module, and the module method is called only when get or the static helpers run.
 */
package com.galmetia.smartwheel.di;

import com.galmetia.smartwheel.repository.MainRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideMainRepository$app_proReleaseFactory implements Factory<MainRepository> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideMainRepository$app_proReleaseFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public MainRepository get() {
    return provideInstance(module);
  }

  public static MainRepository provideInstance(ApplicationModule module) {
    return proxyProvideMainRepository$app_proRelease(module);
  }

  public static ApplicationModule_ProvideMainRepository$app_proReleaseFactory create(
      ApplicationModule module) {
    return new ApplicationModule_ProvideMainRepository$app_proReleaseFactory(module);
  }

  public static MainRepository proxyProvideMainRepository$app_proRelease(ApplicationModule instance) {
    // Rejects a null from the module with a NullPointerException and this message before it can
    // reach any consumer of MainRepository.
    return Preconditions.checkNotNull(
        instance.provideMainRepository$app_proRelease(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
