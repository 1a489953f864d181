/*
 * Hands out the Android Context held by an ApplicationModule; each get reaches the module through
 * provideInstance and the proxy, so any sharing of instances depends on the module or a wrapping
 * provider.
 */
package com.galmetia.smartwheel.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideContext$app_proReleaseFactory implements Factory<Context> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideContext$app_proReleaseFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideInstance(module);
  }

  public static Context provideInstance(ApplicationModule module) {
    return proxyProvideContext$app_proRelease(module);
  }

  public static ApplicationModule_ProvideContext$app_proReleaseFactory create(
      ApplicationModule module) {
    return new ApplicationModule_ProvideContext$app_proReleaseFactory(module);
  }

  public static Context proxyProvideContext$app_proRelease(ApplicationModule instance) {
    // checkNotNull turns a null Context from the module into a NullPointerException carrying this
    // message.
    return Preconditions.checkNotNull(
        instance.provideContext$app_proRelease(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
