/*
 * Provides a PairingRepository through an ApplicationModule: the factory keeps only the module
 * reference, and each get runs the module method again through provideInstance and the proxy,
 * refusing a null result.
 */
package com.galmetia.smartwheel.di;

import com.galmetia.smartwheel.repository.PairingRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvidePairingRepository$app_proReleaseFactory implements Factory<PairingRepository> {
  private final ApplicationModule module;

  public ApplicationModule_ProvidePairingRepository$app_proReleaseFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public PairingRepository get() {
    return provideInstance(module);
  }

  public static PairingRepository provideInstance(ApplicationModule module) {
    return proxyProvidePairingRepository$app_proRelease(module);
  }

  public static ApplicationModule_ProvidePairingRepository$app_proReleaseFactory create(
      ApplicationModule module) {
    return new ApplicationModule_ProvidePairingRepository$app_proReleaseFactory(module);
  }

  /**
   * Static entry point that lets other code obtain the repository from a module without building a
   * factory instance.
   */
  public static PairingRepository proxyProvidePairingRepository$app_proRelease(
      ApplicationModule instance) {
    // A null from the module throws here with this message.
    return Preconditions.checkNotNull(
        instance.providePairingRepository$app_proRelease(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
