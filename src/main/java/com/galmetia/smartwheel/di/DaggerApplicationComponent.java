/*
 * Builds and holds the app's object graph. Builder requires an ApplicationModule, and the private
 * constructor runs initialize. initialize wires six repository providers, feeds five of them into
 * view-model factories, collects those factories into a map keyed by view-model class, and wraps
 * one ViewModelFactory around that map. Each inject method then calls the matching members
 * injector: view models receive a repository, and pages receive the shared ViewModelFactory.
 * Because initialize runs inside the constructor, every provider is set before any inject call can
 * use it.
 */
package com.galmetia.smartwheel.di;

import androidx.lifecycle.ViewModel;

import com.galmetia.smartwheel.App;
import com.galmetia.smartwheel.repository.FotaRepository;
import com.galmetia.smartwheel.repository.MainRepository;
import com.galmetia.smartwheel.repository.PairingRepository;
import com.galmetia.smartwheel.repository.ProfileRepository;
import com.galmetia.smartwheel.repository.SettingsRepository;
import com.galmetia.smartwheel.repository.SignInRepository;
import com.galmetia.smartwheel.ui.oobe.PairingLoadingPage;
import com.galmetia.smartwheel.ui.oobe.PairingLoadingPage_MembersInjector;
import com.galmetia.smartwheel.ui.oobe.SignInPage;
import com.galmetia.smartwheel.ui.oobe.SignInPage_MembersInjector;
import com.galmetia.smartwheel.ui.profile.ProfilePage;
import com.galmetia.smartwheel.ui.profile.ProfilePage_MembersInjector;
import com.galmetia.smartwheel.ui.settings.SettingsPage;
import com.galmetia.smartwheel.ui.settings.SettingsPage_MembersInjector;
import com.galmetia.smartwheel.ui.settings.WheelInfoPage;
import com.galmetia.smartwheel.ui.settings.WheelInfoPage_MembersInjector;
import com.galmetia.smartwheel.viewmodel.BikeStateViewModel;
import com.galmetia.smartwheel.viewmodel.BikeStateViewModel_MembersInjector;
import com.galmetia.smartwheel.viewmodel.PairingViewModel;
import com.galmetia.smartwheel.viewmodel.PairingViewModel_Factory;
import com.galmetia.smartwheel.viewmodel.PairingViewModel_MembersInjector;
import com.galmetia.smartwheel.viewmodel.ProfileViewModel;
import com.galmetia.smartwheel.viewmodel.ProfileViewModel_Factory;
import com.galmetia.smartwheel.viewmodel.ProfileViewModel_MembersInjector;
import com.galmetia.smartwheel.viewmodel.SettingsViewModel;
import com.galmetia.smartwheel.viewmodel.SettingsViewModel_Factory;
import com.galmetia.smartwheel.viewmodel.SettingsViewModel_MembersInjector;
import com.galmetia.smartwheel.viewmodel.SignInViewModel;
import com.galmetia.smartwheel.viewmodel.SignInViewModel_Factory;
import com.galmetia.smartwheel.viewmodel.SignInViewModel_MembersInjector;
import com.galmetia.smartwheel.viewmodel.WheelInfoViewModel;
import com.galmetia.smartwheel.viewmodel.WheelInfoViewModel_Factory;
import com.galmetia.smartwheel.viewmodel.WheelInfoViewModel_MembersInjector;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import dagger.internal.DoubleCheck;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DaggerApplicationComponent implements ApplicationComponent {
  // Wrapped in DoubleCheck, so the first get() creates the SignInRepository and every later get()
  // on this component returns that same instance; the five repository fields below work the same
  // way.
  private Provider<SignInRepository> provideSignInRepository$app_proReleaseProvider;

  private Provider<ProfileRepository> provideProfileRepository$app_proReleaseProvider;

  private Provider<SettingsRepository> provideSettingsRepository$app_proReleaseProvider;

  private Provider<PairingRepository> providePairingRepository$app_proReleaseProvider;

  private Provider<FotaRepository> provideFotaRepository$app_proReleaseProvider;

  // The only provider not passed to a view-model factory; injectBikeStateViewModel is its only
  // reader.
  private Provider<MainRepository> provideMainRepository$app_proReleaseProvider;

  // Built from the five factory fields below, so it must be assigned after them; it is then handed
  // to ViewModelFactory_Factory.
  private Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelProviderMap;

  // The five view-model factories are kept as plain factories with no DoubleCheck wrapper; each
  // takes the repository provider matching its view model.
  private SignInViewModel_Factory signInViewModelProvider;

  private ProfileViewModel_Factory profileViewModelProvider;

  private SettingsViewModel_Factory settingsViewModelProvider;

  private PairingViewModel_Factory pairingViewModelProvider;

  private WheelInfoViewModel_Factory wheelInfoViewModelProvider;

  // Wrapped in DoubleCheck, so all five pages receive the same ViewModelFactory instance from this
  // component.
  private Provider<ViewModelFactory> viewModelFactoryProvider;

  // Private, so a component is only created through Builder.build after the module check.
  private DaggerApplicationComponent(Builder builder) {
    initialize(builder);

  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.provideSignInRepository$app_proReleaseProvider = DoubleCheck.provider(ApplicationModule_ProvideSignInRepository$app_proReleaseFactory.create(builder.applicationModule));
    this.provideProfileRepository$app_proReleaseProvider = DoubleCheck.provider(ApplicationModule_ProvideProfileRepository$app_proReleaseFactory.create(builder.applicationModule));
    this.provideSettingsRepository$app_proReleaseProvider = DoubleCheck.provider(ApplicationModule_ProvideSettingsRepository$app_proReleaseFactory.create(builder.applicationModule));
    this.providePairingRepository$app_proReleaseProvider = DoubleCheck.provider(ApplicationModule_ProvidePairingRepository$app_proReleaseFactory.create(builder.applicationModule));
    this.provideFotaRepository$app_proReleaseProvider = DoubleCheck.provider(ApplicationModule_ProvideFotaRepository$app_proReleaseFactory.create(builder.applicationModule));
    this.provideMainRepository$app_proReleaseProvider = DoubleCheck.provider(ApplicationModule_ProvideMainRepository$app_proReleaseFactory.create(builder.applicationModule));
    this.signInViewModelProvider = SignInViewModel_Factory.create(provideSignInRepository$app_proReleaseProvider);
    this.profileViewModelProvider = ProfileViewModel_Factory.create(provideProfileRepository$app_proReleaseProvider);
    this.settingsViewModelProvider = SettingsViewModel_Factory.create(provideSettingsRepository$app_proReleaseProvider);
    this.pairingViewModelProvider = PairingViewModel_Factory.create(providePairingRepository$app_proReleaseProvider);
    // WheelInfoViewModel is wired to the FOTA repository provider, not a repository named after
    // itself.
    this.wheelInfoViewModelProvider = WheelInfoViewModel_Factory.create(provideFotaRepository$app_proReleaseProvider);
    // The map has capacity for five entries, one per factory. The raw Provider casts are needed
    // because each factory is typed to its own view model while map values are
    // Provider<ViewModel>. BikeStateViewModel has no entry here.
    this.viewModelProviderMap = MapProviderFactory.<Class<? extends ViewModel>, ViewModel>builder(5).put(SignInViewModel.class, (Provider) signInViewModelProvider).put(ProfileViewModel.class, (Provider) profileViewModelProvider).put(SettingsViewModel.class, (Provider) settingsViewModelProvider).put(PairingViewModel.class, (Provider) pairingViewModelProvider).put(WheelInfoViewModel.class, (Provider) wheelInfoViewModelProvider).build();
    this.viewModelFactoryProvider = DoubleCheck.provider(ViewModelFactory_Factory.create(viewModelProviderMap));
  }

  // Nothing is injected into App; the body is empty.
  @Override
  public void inject(App app) {
  }

  // Each public inject overload forwards to a private helper that does the field injection.
  @Override
  public void inject(SignInViewModel viewModel) {
    injectSignInViewModel(viewModel);
  }

  @Override
  public void inject(ProfileViewModel viewModel) {
    injectProfileViewModel(viewModel);
  }

  @Override
  public void inject(SettingsViewModel viewModel) {
    injectSettingsViewModel(viewModel);
  }

  @Override
  public void inject(PairingViewModel viewModel) {
    injectPairingViewModel(viewModel);
  }

  @Override
  public void inject(WheelInfoViewModel viewModel) {
    injectWheelInfoViewModel(viewModel);
  }

  @Override
  public void inject(BikeStateViewModel viewModel) {
    injectBikeStateViewModel(viewModel);
  }

  @Override
  public void inject(SignInPage fragment) {
    injectSignInPage(fragment);
  }

  @Override
  public void inject(ProfilePage fragment) {
    injectProfilePage(fragment);
  }

  @Override
  public void inject(SettingsPage fragment) {
    injectSettingsPage(fragment);
  }

  @Override
  public void inject(PairingLoadingPage fragment) {
    injectPairingLoadingPage(fragment);
  }

  @Override
  public void inject(WheelInfoPage fragment) {
    injectWheelInfoPage(fragment);
  }

  // Calling get() here creates the repository on first use; the helper returns the same instance
  // it was given.
  @CanIgnoreReturnValue
  private SignInViewModel injectSignInViewModel(SignInViewModel instance) {
    SignInViewModel_MembersInjector.injectRepository(instance, provideSignInRepository$app_proReleaseProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  private ProfileViewModel injectProfileViewModel(ProfileViewModel instance) {
    ProfileViewModel_MembersInjector.injectRepository(instance, provideProfileRepository$app_proReleaseProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  private SettingsViewModel injectSettingsViewModel(SettingsViewModel instance) {
    SettingsViewModel_MembersInjector.injectRepository(instance, provideSettingsRepository$app_proReleaseProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  private PairingViewModel injectPairingViewModel(PairingViewModel instance) {
    PairingViewModel_MembersInjector.injectRepository(instance, providePairingRepository$app_proReleaseProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  private WheelInfoViewModel injectWheelInfoViewModel(WheelInfoViewModel instance) {
    WheelInfoViewModel_MembersInjector.injectRepository(instance, provideFotaRepository$app_proReleaseProvider.get());
    return instance;
  }

  // BikeStateViewModel receives MainRepository through injectMainRepository rather than
  // injectRepository.
  @CanIgnoreReturnValue
  private BikeStateViewModel injectBikeStateViewModel(BikeStateViewModel instance) {
    BikeStateViewModel_MembersInjector.injectMainRepository(instance, provideMainRepository$app_proReleaseProvider.get());
    return instance;
  }

  // Pages get the shared factory rather than a view model; each page helper below reads the same
  // DoubleCheck provider.
  @CanIgnoreReturnValue
  private SignInPage injectSignInPage(SignInPage instance) {
    SignInPage_MembersInjector.injectViewModelFactory(instance, viewModelFactoryProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  private ProfilePage injectProfilePage(ProfilePage instance) {
    ProfilePage_MembersInjector.injectViewModelFactory(instance, viewModelFactoryProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  private SettingsPage injectSettingsPage(SettingsPage instance) {
    SettingsPage_MembersInjector.injectViewModelFactory(instance, viewModelFactoryProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  private PairingLoadingPage injectPairingLoadingPage(PairingLoadingPage instance) {
    PairingLoadingPage_MembersInjector.injectViewModelFactory(instance, viewModelFactoryProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  private WheelInfoPage injectWheelInfoPage(WheelInfoPage instance) {
    WheelInfoPage_MembersInjector.injectViewModelFactory(instance, viewModelFactoryProvider.get());
    return instance;
  }

  // Holds the single module that all six repository factories read during initialize.
  public static final class Builder {
    private ApplicationModule applicationModule;

    private Builder() {
    }

    /**
     * A null argument is rejected here by checkNotNull, so build only sees null when this method
     * was never called.
     */
    public Builder applicationModule(ApplicationModule applicationModule) {
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }

    /**
     * Each call creates a separate component with its own DoubleCheck providers, so two builds
     * produce two independent sets of repositories.
     */
    public ApplicationComponent build() {
      // Fails fast with IllegalStateException naming ApplicationModule instead of letting
      // initialize read a null module.
      if (applicationModule == null) {
        throw new IllegalStateException(ApplicationModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerApplicationComponent(this);
    }
  }
}
