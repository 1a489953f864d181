/*
 * Hosts the app's single-activity UI. It sets up dependency injection, the title bar, system bar
 * styling and Lokalise translations in onCreate, and undoes the shared registrations in onDestroy.
 * Location permission is requested from onResume and its result is handled in
 * onRequestPermissionsResult, which may show a rationale dialog or a settings dialog held in
 * mPermissionRequestDialog. Google Fit request codes are the ordinals of FitActionRequestCode, so
 * both activity results and permission results carrying those codes are routed to
 * GoogleFitManager. Back presses, theme changes and NFC launches are passed on to TitleBar, a
 * registered OnConfigChangeListener and MainPage.
 */
package com.galmetia.smartwheel

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.app.NotificationManager
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.RadioButton

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.galmetia.smartwheel.data.enums.AppDarkMode
import com.galmetia.smartwheel.di.ActivityComponent
import com.galmetia.smartwheel.di.ActivityModule
import com.galmetia.smartwheel.di.DaggerActivityComponent
import com.galmetia.smartwheel.googlefit.FitActionRequestCode
import com.galmetia.smartwheel.googlefit.GoogleFitManager
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.MainPage
import com.galmetia.smartwheel.ui.control.TitleBar
import com.lokalise.sdk.Lokalise
import com.lokalise.sdk.LokaliseCallback
import com.lokalise.sdk.LokaliseContextWrapper
import com.lokalise.sdk.LokaliseUpdateError

import javax.inject.Inject

class RootActivity : AppCompatActivity() {

    companion object {
        const val TAG = "RootActivity"
        /**
         * Kept well above the FitActionRequestCode ordinals, so onRequestPermissionsResult can
         * tell this location request apart from Google Fit requests.
         */
        const val REQUEST_ID_PERMISSION = 1000
    }

    /**
     * Built and injected in onCreate, so it must not be read before onCreate runs.
     */
    @Inject
    lateinit var activityComponent: ActivityComponent

    /**
     * Clearing FLAG_TRANSLUCENT_STATUS and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS are both
     * needed; without them the window ignores statusBarColor and navigationBarColor.
     */
    private fun changeSystemBarBackgroundColor(color: Int) {
        window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = color
            navigationBarColor = color
        }
    }

    /**
     * Asks only for fine location, and only when it is not yet granted. The answer arrives in
     * onRequestPermissionsResult with REQUEST_ID_PERMISSION.
     */
    private fun checkAndRequestPermissions() {
        val hasLcoationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val permissions = ArrayList<String>()

        if (hasLcoationPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (permissions.isNotEmpty()) {
            val newPermissions = permissions.toTypedArray()
            requestPermissions(newPermissions, REQUEST_ID_PERMISSION)
        }
    }

    /**
     * There is a single slot, so a second setOnConfigChangeListener call replaces the first, and
     * passing null turns theme notifications off.
     */
    private var configChangeListener: OnConfigChangeListener? = null
    private var googleFit: GoogleFitManager? = null

    interface OnConfigChangeListener {
        fun onThemeChanged()
    }

    /**
     * Wrapping the base context lets Lokalise serve translated strings to this activity. A null
     * newBase throws here.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    /**
     * Only runs on API 23 and above, since SYSTEM_UI_FLAG_LIGHT_STATUS_BAR needs that level. With
     * full set, the content may draw under the status bar with dark status icons, and TitleBar
     * turns on its top margin. Otherwise the status bar goes back to translucent, the margin is
     * turned off and all visibility flags are reset.
     */
    fun changeBorder(full: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            if (full) {

                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

                TitleBar.inst()?.setMarginTopEnabled(true)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

                window.decorView.systemUiVisibility = 0

                TitleBar.inst()?.setMarginTopEnabled(false)
            }
        }
    }

    /**
     * Assigning systemUiVisibility replaces every other visibility flag. Light mode gives dark
     * icons on the app background color, and dark mode gives light icons on black bars.
     */
    fun changeStatusBarUIColor(light: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (light) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                changeSystemBarBackgroundColor(getColor(R.color.background_color))
            } else {
                window.decorView.systemUiVisibility = 0
                changeSystemBarBackgroundColor(getColor(android.R.color.black))
            }
        }
    }

    /**
     * GoogleFitManager starts its activities with a FitActionRequestCode ordinal as the request
     * code, so only those three codes are forwarded to it. Any other code is just logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        L.d(TAG, "onActivityResult > INSERT_AND_VERIFY_SESSION:" + FitActionRequestCode.INSERT_AND_VERIFY_SESSION.ordinal + ", DELETE_SESSION:" + FitActionRequestCode.DELETE_SESSION.ordinal)
        if (requestCode == FitActionRequestCode.INSERT_AND_VERIFY_SESSION.ordinal || requestCode == FitActionRequestCode.INSERT_FAKE_SESSION.ordinal || requestCode == FitActionRequestCode.DELETE_SESSION.ordinal) {
            googleFit?.apply {
                onActivityResult(requestCode, resultCode, data)
            }
        } else {
            L.d(TAG, "onActivityResult > requestCode:" + requestCode + ", resultCode:" + resultCode)
        }
    }

    /**
     * TitleBar gets the first chance to consume Back, for example to pop its own state. The
     * activity's default Back runs only if TitleBar returns false or no TitleBar instance is set.
     */
    override fun onBackPressed() {
        L.w(TAG, "onBackPressed");

        TitleBar.inst()?.apply {
            if (!onBackPressed()) {
                super.onBackPressed()
            }
        } ?: kotlin.run {
            super.onBackPressed()
        }

    }

    /**
     * Theme changes are forwarded only when the app dark mode is AUTO; a fixed light or dark
     * setting ignores system changes. For example, uiMode 0x21 masked with 0x30 gives 0x20, which
     * is NIGHT_YES. An undefined night mode matches neither branch, so nothing is notified.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (Config.getAppDarkMode()) {
            AppDarkMode.AUTO -> {
                val currentNightMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
                when (currentNightMode) {
                    Configuration.UI_MODE_NIGHT_NO -> {
                        L.d(TAG, "onConfigurationChanged > light mode");
                        configChangeListener?.onThemeChanged()
                    }

                    Configuration.UI_MODE_NIGHT_YES -> {
                        L.d(TAG, "onConfigurationChanged > dark mode");
                        configChangeListener?.onThemeChanged()
                    }
                }
            }
            else -> {
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        L.i(TAG, "onCreate > intent data = " + intent.data)

        val appBuildType = "build type = release & build flavor = pro"
        L.i(TAG, appBuildType)

        val appApplicationId = "app id = com.galmetia.smartwheel & version name = 1.2.1.1.0"
        L.i(TAG, appApplicationId)

        // The component must exist before inject is called. A failed injection is logged, and
        // startup carries on.
        activityComponent = DaggerActivityComponent.builder()
                .activityModule(ActivityModule(this, false))
                .build()

        try {
            activityComponent.inject(this)
        } catch (e: Exception) {
            L.w(TAG, "inject fail. $e")
        }

        // Paired with Config.releaseActivity in onDestroy.
        Config.setActivity(this)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

        // Below API 23 there is no light-status-bar flag, so the status bar is left translucent
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }


        setContentView(R.layout.activity_root)
        // This must follow setContentView, because the title bar view only exists once the layout
        // is inflated. onDestroy clears it again.
        TitleBar.setInstance(findViewById(R.id.title_bar))

        val action = intent.action
        // A launch from an NDEF tag that carries at least one message turns on MainPage
        // auto-unlock. Later intents delivered through onNewIntent do not repeat this check.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED == action) {
            val rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
            if (rawMsgs != null) {
                val messages = arrayOfNulls<NdefMessage>(rawMsgs.size)
                for (i in rawMsgs.indices) {
                    messages[i] = rawMsgs[i] as NdefMessage
                    L.d(TAG, " nfc raw messages:" + rawMsgs[i].toString())
                    MainPage.sAutoUnlock = true
                }
            }
        }
        googleFit = GoogleFitManager.getInstance(this)
        // This registration is removed in onDestroy. updateTranslations reports back through
        // lokaliseCallback.
        Lokalise.addCallback(lokaliseCallback)
        Lokalise.updateTranslations()
    }

    override fun onDestroy() {
        L.w(TAG, "onDestroy");
        // If the activity closes with no wheel selected, pairing is marked as not completed.
        if (Config.getCurrentWheel() == null) {
            Config.setPairingCompleted(false)
        }
        TitleBar.setInstance(null)
        super.onDestroy()
        Lokalise.removeCallback(lokaliseCallback)
        Config.releaseActivity()
    }

    /**
     * Replacing the stored intent lets onResume read the dismissNotification extra from the newest
     * intent instead of the launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        L.d(TAG, "onNewIntent: uri=" + intent?.data)
        setIntent(intent)
    }

    override fun onPause() {
        L.d(TAG, "onPause:")
        super.onPause()
    }

    /**
     * The login service changes only for the radio button that ends up checked. The service host
     * is reset on every radio-button click, whether or not it is checked.
     */
    fun onRadioButtonClicked(view: View) {
        if (view is RadioButton) {
            val checked = view.isChecked
            when (view.getId()) {
                R.id.button_pro ->
                    if (checked) {
                        Config.setGlobalLoginService("https://prod-global-redirect.service.example/")
                    }
                R.id.button_dev ->
                    if (checked) {
                        Config.setGlobalLoginService("https://dev-global-redirect.service.example/")
                    }
                R.id.button_pa ->
                    if (checked) {
                        Config.setGlobalLoginService("https://pa-global-redirect.service.example/")
                    }
            }

            Config.setServiceHost("https://unknwn.host")
        }
    }

    /**
     * The map starts location as granted and is overwritten by the real grant results. So, with a
     * non-empty result, only an explicit denial leads to a prompt.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_ID_PERMISSION) {
            val perms: HashMap<String, Int> = HashMap()
            perms[Manifest.permission.ACCESS_FINE_LOCATION] = PackageManager.PERMISSION_GRANTED

            if (grantResults.isNotEmpty()) {
                for (i in permissions.indices) {
                    perms[permissions[i]] = grantResults[i]
                }
                // Denied: if the system would still show the permission prompt, the rationale
                // dialog offers to ask again (OK) or close the activity (Cancel). Otherwise only
                // app settings can grant it, so explain is shown instead.
                if (perms[Manifest.permission.ACCESS_FINE_LOCATION] != PackageManager.PERMISSION_GRANTED) {
                    L.d(TAG, "Some permissions are not granted ask again")
                    //permission is denied (and never ask again is  checked)
                    //shouldShowRequestPermissionRationale will return false
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        val strPermission = getString(R.string.location_permission_msg)
                        showRequestPermissionDialog(strPermission, DialogInterface.OnClickListener { p0, button ->
                            when (button) {
                                DialogInterface.BUTTON_NEGATIVE -> { // cancel
                                    finish()
                                }
                                DialogInterface.BUTTON_POSITIVE -> { // ok
                                    checkAndRequestPermissions()
                                }
                            }
                        })
                    } else {
                        val strPermission = getString(R.string.location_permission_msg)
                        explain(strPermission)
                    }
                }
            }
        } else if (requestCode < FitActionRequestCode.values().size && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            // GoogleFitManager asks for location with its action's ordinal: the action runs once granted.
            googleFit?.checkPermissionsAndRun(FitActionRequestCode.values()[requestCode])
        }
    }

    /**
     * The navigation bar height is stored only when Utils.hasSoftKeys reports on-screen keys;
     * otherwise Config receives 0.
     */
    override fun onResume() {

        val appVersion = "app version = prorelease-1.2.1.1.0"
        L.d(TAG, "onResume: " + appVersion)

        super.onResume()
        val resources = this.resources
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val m = resources.getDimensionPixelSize(resourceId)

        Config.setNavigationBarHeight(if (Utils.hasSoftKeys(windowManager)) m else 0)

        // Skips the request while a permission dialog is on screen, so that the system prompt is
        // not stacked on top of it.
        if (mPermissionRequestDialog == null || mPermissionRequestDialog?.isShowing == false) {
            checkAndRequestPermissions()
        }

        // -1 means the extra is absent. Any other value is a notification id, which is cancelled
        // when the user arrives from it.
        val id = intent.getIntExtra("dismissNotification", -1)
        if (id != -1) {
            L.w(TAG, "dismiss notification " + id)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(id)
        }

    }

    /**
     * Holds the last rationale or settings dialog, so onResume can check whether it is showing.
     */
    private var mPermissionRequestDialog: AlertDialog? = null

    /**
     * Used when the system will no longer show the prompt. OK opens this app's details page in
     * system settings, and Cancel closes the activity.
     */
    private fun explain(msg: String) {
        mPermissionRequestDialog = AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.galmetia.smartwheel")))
                }
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    finish()
                }
                .create()
        mPermissionRequestDialog?.apply {
            show()
        }
    }

    /**
     * The same listener handles both buttons, so it must tell them apart by the button argument.
     */
    private fun showRequestPermissionDialog(message: String, okListener: DialogInterface.OnClickListener) {
        mPermissionRequestDialog = AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .create()
        mPermissionRequestDialog?.apply {
            show()
        }
    }

    /**
     * Only logs the outcome of each translation update; it does not refresh the UI.
     */
    private val lokaliseCallback = object : LokaliseCallback {
        override fun onUpdateFailed(error: LokaliseUpdateError) {
            L.e(TAG, "onUpdateFailed: error: ${error.name}")
        }

        override fun onUpdated(previousBundleVersion: Long, currentBundleVersion: Long) {

            L.i(TAG, "Lokalise update: old $previousBundleVersion, new $currentBundleVersion")
        }

        override fun onUpdateNotNeeded() {

            L.d(TAG, "onUpdateNotNeeded")
        }
    }

    fun setOnConfigChangeListener(configChangeListener: OnConfigChangeListener?) {
        this.configChangeListener = configChangeListener
    }

}
