/*
 * Supplies the application-wide singletons: the app as Context, and the repositories, which are
 * built on the shared RetrofitClient.service except for SignInRepository. MainRepository is
 * assembled from the profile, settings and fota repositories, so those three must be the same
 * objects that Dagger hands out on their own.
 */
package com.galmetia.smartwheel.di

import android.content.Context

import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.repository.FotaRepository
import com.galmetia.smartwheel.repository.MainRepository
import com.galmetia.smartwheel.repository.PairingRepository
import com.galmetia.smartwheel.repository.ProfileRepository
import com.galmetia.smartwheel.repository.SettingsRepository
import com.galmetia.smartwheel.repository.SignInRepository
import com.galmetia.smartwheel.webapi.RetrofitClient

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
class ApplicationModule constructor(
        private val app: App,
        private val mockMode: Boolean) {
    companion object {
        private const val TAG = "ApplicationModule"
    }

    /**
     * Each lazy field holds one instance, created on first access. provideMainRepository calls the
     * provider methods directly and so bypasses Dagger's singleton cache, yet it still receives
     * the same repositories that Dagger injects elsewhere.
     */
    private val profileRepository by lazy { ProfileRepository(RetrofitClient.service) }
    private val settingsRepository by lazy { SettingsRepository(RetrofitClient.service) }
    private val fotaRepository by lazy { FotaRepository(RetrofitClient.service) }


    @Provides
    @Singleton
    internal fun provideContext(): Context = app


    @Provides
    @Singleton
    internal fun provideMainRepository(): MainRepository {
        return MainRepository(
                apiService = RetrofitClient.service,
                profileRepository = provideProfileRepository(),
                settingsRepository = provideSettingsRepository(),
                fotaRepository = provideFotaRepository()
        )
    }

    @Provides
    @Singleton
    internal fun providePairingRepository(): PairingRepository {
        // No cached field here; the Singleton annotation alone makes Dagger call this once per
        // component.
        return PairingRepository(RetrofitClient.service)
    }

    @Provides
    @Singleton
    internal fun provideSignInRepository(): SignInRepository {
        return SignInRepository()
    }

    @Provides
    @Singleton
    internal fun provideProfileRepository(): ProfileRepository {
        return profileRepository
    }

    @Provides
    @Singleton
    internal fun provideSettingsRepository(): SettingsRepository {
        return settingsRepository
    }

    @Provides
    @Singleton
    internal fun provideFotaRepository(): FotaRepository {
        return fotaRepository
    }
}
