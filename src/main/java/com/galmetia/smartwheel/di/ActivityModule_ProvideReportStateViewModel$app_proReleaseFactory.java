/*
 * Supplies a ReportStateViewModel from an ActivityModule: get delegates to provideInstance, which
 * delegates to the proxy, which calls the module's provider method anew each time with no caching
 * here.
 */
package com.galmetia.smartwheel.di;

import com.galmetia.smartwheel.viewmodel.ReportStateViewModel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityModule_ProvideReportStateViewModel$app_proReleaseFactory implements Factory<ReportStateViewModel> {
  private final ActivityModule module;

  public ActivityModule_ProvideReportStateViewModel$app_proReleaseFactory(ActivityModule module) {
    this.module = module;
  }

  @Override
  public ReportStateViewModel get() {
    return provideInstance(module);
  }

  public static ReportStateViewModel provideInstance(ActivityModule module) {
    return proxyProvideReportStateViewModel$app_proRelease(module);
  }

  public static ActivityModule_ProvideReportStateViewModel$app_proReleaseFactory create(
      ActivityModule module) {
    return new ActivityModule_ProvideReportStateViewModel$app_proReleaseFactory(module);
  }

  public static ReportStateViewModel proxyProvideReportStateViewModel$app_proRelease(
      ActivityModule instance) {
    // A null from the module surfaces as a NullPointerException with this message instead of being
    // handed on to the code that depends on the view model.
    return Preconditions.checkNotNull(
        instance.provideReportStateViewModel$app_proRelease(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
