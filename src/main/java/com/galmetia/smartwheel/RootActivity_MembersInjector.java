/*
 * Fills the activityComponent field of a RootActivity, either from a stored Provider when
 * injectMembers runs or directly through the static injectActivityComponent helper.
 */
package com.galmetia.smartwheel;

import com.galmetia.smartwheel.di.ActivityComponent;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RootActivity_MembersInjector implements MembersInjector<RootActivity> {
  private final Provider<ActivityComponent> activityComponentProvider;

  public RootActivity_MembersInjector(Provider<ActivityComponent> activityComponentProvider) {
    this.activityComponentProvider = activityComponentProvider;
  }

  public static MembersInjector<RootActivity> create(
      Provider<ActivityComponent> activityComponentProvider) {
    return new RootActivity_MembersInjector(activityComponentProvider);
  }

  public static void injectActivityComponent(
      RootActivity instance, ActivityComponent activityComponent) {
    // Writes the field directly, so the field must not be private; whatever component is passed,
    // including null, is stored without a check.
    instance.activityComponent = activityComponent;
  }

  @Override
  public void injectMembers(RootActivity instance) {
    injectActivityComponent(instance, activityComponentProvider.get());
  }
}
