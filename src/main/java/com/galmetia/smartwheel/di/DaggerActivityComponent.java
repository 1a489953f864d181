/*
 * Assembles the activity-level object graph from an ActivityModule: the Builder requires the
 * module, the constructor wraps the two view-model factories in DoubleCheck providers, and inject
 * stores this component in a RootActivity. Because of DoubleCheck, each view model is created once
 * per component and the same instance is returned on later getBikeVM or getReportVM calls.
 */
package com.galmetia.smartwheel.di;

import com.galmetia.smartwheel.RootActivity;
import com.galmetia.smartwheel.RootActivity_MembersInjector;
import com.galmetia.smartwheel.viewmodel.BikeStateViewModel;
import com.galmetia.smartwheel.viewmodel.ReportStateViewModel;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerActivityComponent implements ActivityComponent {
  private Provider<BikeStateViewModel> provideBikeStateViewModel$app_proReleaseProvider;

  private Provider<ReportStateViewModel> provideReportStateViewModel$app_proReleaseProvider;

  private DaggerActivityComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    // DoubleCheck.provider memoizes the factory, so the module's method runs only on the first
    // get, and concurrent first calls are synchronized.
    this.provideBikeStateViewModel$app_proReleaseProvider =
        DoubleCheck.provider(
            ActivityModule_ProvideBikeStateViewModel$app_proReleaseFactory.create(
                builder.activityModule));
    this.provideReportStateViewModel$app_proReleaseProvider =
        DoubleCheck.provider(
            ActivityModule_ProvideReportStateViewModel$app_proReleaseFactory.create(
                builder.activityModule));
  }

  @Override
  public void inject(RootActivity activity) {
    injectRootActivity(activity);
  }

  @Override
  public BikeStateViewModel getBikeVM() {
    return provideBikeStateViewModel$app_proReleaseProvider.get();
  }

  @Override
  public ReportStateViewModel getReportVM() {
    return provideReportStateViewModel$app_proReleaseProvider.get();
  }

  @CanIgnoreReturnValue
  private RootActivity injectRootActivity(RootActivity instance) {
    // Passes this component itself rather than a new one, so the activity and later getter calls
    // share the same cached view models.
    RootActivity_MembersInjector.injectActivityComponent(instance, this);
    return instance;
  }

  public static final class Builder {
    private ActivityModule activityModule;

    private Builder() {
    }

    public Builder activityModule(ActivityModule activityModule) {
      // checkNotNull rejects a null module at once instead of deferring the failure to build.
      this.activityModule = Preconditions.checkNotNull(activityModule);
      return this;
    }

    public ActivityComponent build() {
      if (activityModule == null) {
        throw new IllegalStateException(ActivityModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerActivityComponent(this);
    }
  }
}
