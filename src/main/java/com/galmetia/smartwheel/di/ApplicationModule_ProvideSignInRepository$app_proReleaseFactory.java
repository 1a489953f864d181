/*
 * Gets a SignInRepository from an ApplicationModule each time get is called, routing through
 * provideInstance and the proxy method and failing fast on a null result; the module must be
 * non-null for any call to succeed.
 */
package com.galmetia.smartwheel.di;

import com.galmetia.smartwheel.repository.SignInRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideSignInRepository$app_proReleaseFactory implements Factory<SignInRepository> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideSignInRepository$app_proReleaseFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public SignInRepository get() {
    return provideInstance(module);
  }

  public static SignInRepository provideInstance(ApplicationModule module) {
    return proxyProvideSignInRepository$app_proRelease(module);
  }

  public static ApplicationModule_ProvideSignInRepository$app_proReleaseFactory create(
      ApplicationModule module) {
    return new ApplicationModule_ProvideSignInRepository$app_proReleaseFactory(module);
  }

  public static SignInRepository proxyProvideSignInRepository$app_proRelease(
      ApplicationModule instance) {
    // The module's return value is checked here, and null becomes a NullPointerException with this
    // message.
    return Preconditions.checkNotNull(
        instance.provideSignInRepository$app_proRelease(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
