/*
 * Supplies a BikeStateViewModel by calling ActivityModule's provider method on each get, with no
 * caching of its own, and fails fast if that method returns null. The instance path and the static
 * paths all funnel into the proxy method.
 */
package com.galmetia.smartwheel.di;

import com.galmetia.smartwheel.viewmodel.BikeStateViewModel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityModule_ProvideBikeStateViewModel$app_proReleaseFactory implements Factory<BikeStateViewModel> {
  private final ActivityModule module;

  public ActivityModule_ProvideBikeStateViewModel$app_proReleaseFactory(ActivityModule module) {
    this.module = module;
  }

  @Override
  public BikeStateViewModel get() {
    return provideInstance(module);
  }

  public static BikeStateViewModel provideInstance(ActivityModule module) {
    return proxyProvideBikeStateViewModel$app_proRelease(module);
  }

  public static ActivityModule_ProvideBikeStateViewModel$app_proReleaseFactory create(
      ActivityModule module) {
    return new ActivityModule_ProvideBikeStateViewModel$app_proReleaseFactory(module);
  }

  public static BikeStateViewModel proxyProvideBikeStateViewModel$app_proRelease(
      ActivityModule instance) {
    // Preconditions.checkNotNull throws a NullPointerException carrying this message when the
    // module returns null, so callers never receive a null view model.
    return Preconditions.checkNotNull(
        instance.provideBikeStateViewModel$app_proRelease(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
