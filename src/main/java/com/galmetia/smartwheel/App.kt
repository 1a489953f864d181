/*
 * Sets up process-wide services at application start. The Dagger component and the application
 * context are stored in the companion object, so code without a Context can reach both. A failed
 * injection is only logged, so startup continues. Service binding and config then read that stored
 * context.
 */
package com.galmetia.smartwheel

import android.app.Application
import android.content.Context
import com.galmetia.smartwheel.di.ApplicationComponent
import com.galmetia.smartwheel.di.ApplicationModule
import com.galmetia.smartwheel.di.DaggerApplicationComponent
import com.galmetia.smartwheel.helper.EncryptManager
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.log.LogUtils
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.service.SwxServBinder
import com.google.android.gms.analytics.Tracker
import com.jaredrummler.android.device.DeviceName
import com.lokalise.sdk.Lokalise

class App : Application() {
    /**
     * Reads the companion's lateinit appComponent, so it throws if read before onCreate has
     * assigned it.
     */
    val DIComponent: ApplicationComponent
        get() = appComponent

    private var tracker: Tracker? = null

    override fun onCreate() {
        super.onCreate()

        LogUtils.init(this)
        DeviceName.init(this)

        // Must be set before SwxServBinder.bind and Config.init below read it, or the lateinit
        // access throws.
        context = applicationContext
        appComponent = DaggerApplicationComponent.builder()
            .applicationModule(ApplicationModule(this, false))
            .build()

        try {
            appComponent.inject(this)
        } catch (e: Exception) {
            L.w(TAG, "inject fail. $e")
        }

        SwxServBinder.bind(context)
        Config.init(context)
        EncryptManager.getInstance()

        Lokalise.init(this, getString(R.string.lokalise_sdk_token), getString(R.string.lokalise_project_id))

        if ("pa" == BuildConfig.FLAVOR_type) {
            Lokalise.setPreRelease(true)
        }

        // Captured before replacement so the new handler can still delegate to it; the safe call
        // covers the case where no handler was set.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()

        // Outside the "pro" flavor, log uncaught exceptions before passing them on to the previous handler
        if (BuildConfig.FLAVOR_type != "pro") {
            Thread.setDefaultUncaughtExceptionHandler { thread, e ->
                onHandleUncaughtException(thread, e)
                previousHandler?.uncaughtException(thread, e)
            }
        }
    }

    private fun onHandleUncaughtException(thread: Thread, exception: Throwable) {
        L.stackTrace(thread, exception)
    }

    fun resetTracker() {
        tracker = null
    }


    companion object {
        private val TAG = "App"
        lateinit var context: Context
        lateinit var appComponent: ApplicationComponent
    }
}
