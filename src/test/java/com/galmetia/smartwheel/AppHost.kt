package com.galmetia.smartwheel

import android.app.ActivityThread
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.IBinder
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.galmetia.smartwheel.service.SwxService
import com.galmetia.smartwheel.stubserver.StubServer
import com.galmetia.smartwheel.stubwheel.StubWheel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowInstrumentation
import java.io.File
import java.io.FileOutputStream

/**
 * The host's part around the app under Robolectric, as the phone and the outside world would do it:
 * the stand-in server, the Bluetooth adapter, the bound service, the launcher and the clock.
 */
object AppHost {
    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** Starts the stand-in web API and points the app's existing setting at it. */
    fun startServer(): StubServer {
        val server = StubServer.start()
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
            .putString("global_login_service", server.baseUrl).commit()
        return server
    }

    /**
     * The phone's side of the bind: the app's own SwxService answers SwxServBinder.bind. Robolectric
     * takes the service for a bind when the bind is made, in App.onCreate, so it is handed over
     * before the app is created: test classes load the application lazily (@LazyApplication).
     */
    fun supplyService(): SwxService {
        val service = SwxService()
        val instrumentation = shadowOf(ActivityThread.currentActivityThread().instrumentation)
        ShadowInstrumentation::class.java.getDeclaredMethod("setComponentNameAndServiceForBindService", ComponentName::class.java, IBinder::class.java)
            .apply { isAccessible = true }
            .invoke(instrumentation, ComponentName(BuildConfig.APPLICATION_ID, SwxService::class.java.name), service.onBind(Intent()))
        ServiceController.of(service, Intent(app, SwxService::class.java)).create()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        return service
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
}
