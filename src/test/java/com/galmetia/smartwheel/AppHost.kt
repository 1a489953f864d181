package com.galmetia.smartwheel

import android.Manifest
import android.app.ActivityThread
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.IBinder
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.galmetia.smartwheel.service.SwxService
import com.galmetia.smartwheel.stubserver.StubServer
import com.galmetia.smartwheel.stubwheel.StubWheel
import com.galmetia.smartwheel.data.enums.SignInState
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.repository.SignInRepository
import com.galmetia.smartwheel.ui.WebViewCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.io.FileOutputStream

/**
 * The host's part around the app under Robolectric, as the phone and the outside world would do it:
 * the stand-in server, the Bluetooth adapter, the bound service, the launcher and the clock.
 */
object AppHost {
    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** The phone's active network is Wi-Fi (the app uploads riding data only there, unless cellular is allowed). */
    fun onWifi() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
    }

    /** Starts the stand-in web API and points the app's existing setting at it. */
    fun startServer(): StubServer {
        val server = StubServer.start()
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
            .putString("global_login_service", server.baseUrl).commit()
        freshHttpClients()
        return server
    }

    /**
     * The phone's side of the bind: the app's own SwxService answers SwxServBinder.bind. Robolectric
     * takes the service for a bind when the bind is made, in App.onCreate, so it is handed over
     * before the app is created: test classes load the application lazily (@LazyApplication).
     */
    fun supplyService(): SwxService {
        freshConfig()
        freshHttpClients()
        val service = SwxService()
        val instrumentation = shadowOf(ActivityThread.currentActivityThread().instrumentation)
        val component = ComponentName(BuildConfig.APPLICATION_ID, SwxService::class.java.name)
        ShadowInstrumentation::class.java.getDeclaredMethod("setComponentNameAndServiceForBindServiceForIntent", Intent::class.java, ComponentName::class.java, IBinder::class.java)
            .apply { isAccessible = true }
            .invoke(instrumentation, Intent().setComponent(component), component, service.onBind(Intent()))
        ServiceController.of(service, Intent(app, SwxService::class.java)).create()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        return service
    }

    /**
     * The phone's part for analytics: the install-time permissions the manifest asks for, the
     * app's declared services bound for real (Firebase's AppMeasurementService), and its "FA" log at
     * verbose, as `adb shell setprop log.tag.FA VERBOSE` sets it. Call after supplyService().
     */
    fun measurementOn() {
        System.setProperty("robolectric.bindRealServices", "true")
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK)
        ShadowLog.setLoggable("FA", Log.VERBOSE)
    }

    /**
     * A user signed in on this phone: the app's own sign-in steps against the stand-in server
     * (global service, login, profile, settings), as SignInViewModel runs them. Call after
     * supplyService() and startServer(), before launch().
     */
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    fun signedIn(email: String, password: String) {
        var state: SignInState? = null
        GlobalScope.launch(Dispatchers.Main) {
            val repository = SignInRepository()
            Utils.getGlobalService(email)
            state = repository.signIn(email, password)
            if (state == SignInState.AUTHENTICATION_PASS) state = repository.getUserProfile()
            if (state == SignInState.GET_PROFILE_SUCCESS) state = repository.getUserSettings()
        }
        StubWheel.pumpUntil(10000) { state != null && state != SignInState.AUTHENTICATION_PASS && state != SignInState.GET_PROFILE_SUCCESS }
        check(state == SignInState.SIGNIN_TO_ROOT || state == SignInState.SIGNIN_TO_EULA) { "sign-in of $email: $state" }
    }

    /**
     * A signed-in user (signedIn) whose wheel, the one the server has them own, is nearby and
     * advertising. Call after supplyService() and startServer(), before launch(); the app then finds
     * the wheel in the user's wheel list, connects, changes the key (none stored yet) and certifies:
     * wait for it with e.g. StubWheel.pumpUntil(20000) { wheel.certificated }. Stop it with wheel.shutdown().
     */
    fun signedInWithWheel(server: StubServer, email: String = "owner@example.com", password: String = "Owner1234"): StubWheel {
        signedIn(email, password)
        return wheelNearby(server.wheels.first { it.owner == email })
    }

    /**
     * The dashboard of a signed-in user (signedInWithWheel) once the wheel is certified: runs [test]
     * with the page's side of WebViewInterface, then closes the app and stops the stand-ins.
     */
    fun onDashboard(test: (page: WebViewCallback, wheel: StubWheel) -> Unit) {
        val service = supplyService()
        val server = startServer()
        val wheel = signedInWithWheel(server)
        val controller = launch()
        try {
            check(StubWheel.pumpUntil(20000) { wheel.certificated && destination(controller.get()) == "mainPage" })
            test(shadowOf(controller.get().findViewById<WebView>(R.id.web_view)).getJavascriptInterface("WebViewInterface") as WebViewCallback, wheel)
        } finally {
            controller.pause().stop().destroy()
            service.releaseGetErrorCodeThread()
            StubWheel.pump(500)
            wheel.shutdown()
            server.stop()
        }
    }

    /** The stand-in wheel of one of the server's wheel records, advertising beside the phone. */
    fun wheelNearby(w: StubServer.Wheel) = StubWheel(w.bleName, w.guid, w.deviceKey).apply { advertise() }

    /**
     * A fresh phone for Config: Robolectric keeps Kotlin objects across tests, so Config would keep
     * the first test's preferences object, token, key data and wheel. Call FIRST, before
     * supplyService(): the app's Config.init then runs again on the new application.
     */
    fun freshConfig() {
        val config = com.galmetia.smartwheel.model.Config::class.java
        fun field(name: String) = config.getDeclaredField(name).apply { isAccessible = true }
        field("isInitialized").setBoolean(null, false)
        field("mTokenData").set(null, null)
        field("wheelList").set(null, null)
        field("activityRef").set(null, null)
        (field("wheelKeyDataList").get(null) as MutableMap<*, *>).clear()
    }

    /** Launches RootActivity as the launcher does and lets the main looper run. */
    fun launch(intent: Intent? = null, millis: Long = 2000): ActivityController<RootActivity> {
        val controller = Robolectric.buildActivity(RootActivity::class.java, intent).setup()
        StubWheel.pump(millis)
        return controller
    }

    fun destination(activity: RootActivity): String? {
        val host = activity.supportFragmentManager.fragments.first { it is NavHostFragment } as NavHostFragment
        return host.navController.currentDestination?.let { activity.resources.getResourceEntryName(it.id) }
    }

    /** The texts shown on the screen, in view order. */
    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        if (view is TextView) return listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        if (view is ViewGroup) return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        return emptyList()
    }

    fun screenshot(activity: RootActivity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Each test is a new app process, but Robolectric keeps Kotlin objects from test to test (and
     * class to class): RetrofitClient's lazy clients would still call an earlier test's server.
     * Puts them back to "not made yet", as in a fresh process; call it with startServer().
     */
    fun freshHttpClients() {
        val client = com.galmetia.smartwheel.webapi.RetrofitClient::class.java
        val uninitialized = Class.forName("kotlin.UNINITIALIZED_VALUE", true, client.classLoader).getField("INSTANCE").get(null)
        for (field in client.declaredFields.filter { it.name.endsWith("\$delegate") }) {
            field.isAccessible = true
            val lazy = field.get(null)
            val initializer = Class.forName(client.name + "$" + field.name.removeSuffix("\$delegate") + "$2", true, client.classLoader)
                .getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null)
            lazy.javaClass.getDeclaredField("initializer").apply { isAccessible = true }.set(lazy, initializer)
            lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, uninitialized)
        }
    }
}
