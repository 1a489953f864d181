/*
 * Builds the rows of a settings list from the current Config values and turns taps on those rows
 * into navigation or into opening a web page. initSettings assembles the rows and tags each one
 * with the name of a Settings constant. mListener matches that tag to pick a destination. When the
 * view is created, the view model either uploads or downloads user settings depending on a Config
 * flag. Each userSettings emission rebuilds the rows, and a true forceLogout sends the user back
 * to the root destination. onCreate must run the injection before the view model is requested,
 * because the factory comes from injection.
 */
package com.galmetia.smartwheel.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.GeneralSettingItem
import com.galmetia.smartwheel.data.entities.RightIndicator
import com.galmetia.smartwheel.data.entities.SettingItem
import com.galmetia.smartwheel.data.entities.SettingTitle
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.data.enums.UsingRegion
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.viewmodel.SettingsViewModel
import javax.inject.Inject

/**
 * Gives BaseSettingPage its rows through initSettings and its title bar through setupTitleBar.
 * settingAdapter, which is refreshed below, is inherited from that base.
 */
class SettingsPage : BaseSettingPage() {

    companion object {
        const val TAG = "SettingsPage"
        fun newInstance(): SettingsPage = SettingsPage()
    }

    /**
     * Each constant's name is both the row id set in initSettings and the key matched in
     * mListener, so a constant works only if both places use it. resId is the row title string.
     */
    enum class Settings(@StringRes val resId: Int) {
        MEASURE_UNIT(R.string.settings_measure_unit),
        POWER_OPTION(R.string.setting_power_off_option),
        DASHBOARD(R.string.settings_dashboard),
        USING_REGION(R.string.settings_using_region),
        BLE_DEVICE(R.string.settings_using_region),
        DARK_MODE(R.string.settings_dark_mode),
        APP(R.string.settings_app),
        WHEEL_INFORMATION(R.string.settings_wheel_info),
        ABOUT_GALMETIA(R.string.settings_about_galmetia),
        DEBUG(R.string.settings_debug)
    }

    /**
     * Assigned in onCreate, so reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: SettingsViewModel
    /**
     * Filled by App.appComponent.inject(this) in onCreate, before it is handed to
     * ViewModelProviders.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Creates new rows on every call, so the right-indicator texts (measure unit, dark mode,
     * region) show Config as it is at that moment. The base order is measure unit, power option,
     * dashboard, dark mode, app, then wheel information.
     */
    override fun initSettings(): List<SettingItem> {
        // With no current wheel, the wheel information row gets an Empty indicator and
        // enablePress(false) instead of an arrow.
        val hasWheel = Config.currentWheel != null
        var settings: ArrayList<SettingItem> = arrayListOf(
            GeneralSettingItem.Builder()
                .id(Settings.MEASURE_UNIT.name)
                .title(SettingTitle.ContextOnly(getString(Settings.MEASURE_UNIT.resId)))
                .rightIndicator(RightIndicator.Arrow(getString(Config.measureUnit.resId)))
                .itemListener(mListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(Settings.POWER_OPTION.name)
                .title(SettingTitle.ContextOnly(getString(Settings.POWER_OPTION.resId)))
                .rightIndicator(RightIndicator.Arrow())
                .itemListener(mListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(Settings.DASHBOARD.name)
                .title(SettingTitle.ContextOnly(getString(Settings.DASHBOARD.resId)))
                .rightIndicator(RightIndicator.Arrow())
                .itemListener(mListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(Settings.DARK_MODE.name)
                .title(SettingTitle.ContextOnly(getString(Settings.DARK_MODE.resId)))
                .rightIndicator(RightIndicator.Arrow(getString(Config.appDarkMode.setting)))
                .itemListener(mListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(Settings.APP.name)
                .title(SettingTitle.ContextOnly(getString(Settings.APP.resId)))
                .rightIndicator(RightIndicator.Arrow())
                .itemListener(mListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(Settings.WHEEL_INFORMATION.name)
                .title(SettingTitle.ContextOnly(getString(Settings.WHEEL_INFORMATION.resId)))
                .rightIndicator(if (hasWheel) RightIndicator.Arrow() else RightIndicator.Empty)
                .enablePress(hasWheel)
                .itemListener(mListener)
                .build()
        )
        // Index 3 places the region row right after dashboard. For example, with any region other
        // than DE the order is measure unit, power option, dashboard, using region, dark mode,
        // app, wheel information. With DE there is no region row.
        if(Config.usingRegion != UsingRegion.DE) {
            settings.add(3, GeneralSettingItem.Builder()
                .id(Settings.USING_REGION.name)
                .title(SettingTitle.ContextOnly(getString(Settings.USING_REGION.resId)))
                .rightIndicator(RightIndicator.Arrow(getString(Config.usingRegion.localeId)))
                .itemListener(mListener)
                .build()
            )
        }
        // Always false in this build, so the debug entry stays hidden
        if ("pro" == "pa") {
            settings.add(GeneralSettingItem.Builder()
                .id(Settings.DEBUG.name)
                .title(SettingTitle.ContextOnly(getString(Settings.DEBUG.resId)))
                .rightIndicator(RightIndicator.Arrow())
                .itemListener(mListener)
                .build()
            )
        }
        return settings
    }

    /**
     * Set when the fragment is constructed, so it already exists whenever initSettings passes it
     * to the builders.
     */
    private val mListener = object : SettingsAdapter.OnItemListener {
        override fun onItemClicked(view: View, item: SettingItem, position: Int) {
            try {
                // There is no else branch, so an id that matches no constant does nothing.
                when (item.id) {
                    Settings.MEASURE_UNIT.name -> Navigation.findNavController(view).navigateSafe(
                        SettingsPageDirections.actionSettingsToMeasureUnit())
                    Settings.POWER_OPTION.name -> Navigation.findNavController(view).navigateSafe(
                            SettingsPageDirections.actionSettingsToPowerOption())
                    Settings.DASHBOARD.name -> Navigation.findNavController(view).navigateSafe(
                            SettingsPageDirections.actionSettingsToDisplaySetting())
                    Settings.USING_REGION.name -> Navigation.findNavController(view).navigateSafe(
                        SettingsPageDirections.actionSettingsToUsingRegion())
                    Settings.BLE_DEVICE.name -> Navigation.findNavController(view).navigateSafe(
                            SettingsPageDirections.actionSettingsToBleDevice())
                    Settings.DARK_MODE.name -> Navigation.findNavController(view).navigateSafe(
                            SettingsPageDirections.actionSettingsToDarkMode())
                    Settings.APP.name -> Navigation.findNavController(view).navigateSafe(
                            SettingsPageDirections.actionSettingsToAppSettings())
                    Settings.WHEEL_INFORMATION.name -> Navigation.findNavController(view).navigateSafe(
                            SettingsPageDirections.actionSettingsToWheelInfo())
                    Settings.ABOUT_GALMETIA.name -> {
                        // Uses the first locale of the current configuration. Its toString, such
                        // as "zh_TW", picks the regional address when it contains "TW". Something
                        // like "en_US" falls back to the default address.
                        val locale = ConfigurationCompat.getLocales(resources.configuration).get(0)
                        val localeStr = locale.toString()
                        val url: String = if (localeStr.contains("TW")) {
                            "https://www.vendor.example/tw/"
                        } else {
                            "https://www.vendor.example/"
                        }
                        val intent = Intent(Intent.ACTION_VIEW)
                        L.d(TAG, "current locale = $locale, url = $url")
                        intent.data = Uri.parse(url)
                        // If no app can handle the view intent, this throws, and the catch below
                        // logs the error.
                        startActivity(intent)
                    }
                    Settings.DEBUG.name -> Navigation.findNavController(view).navigateSafe(
                            SettingsPageDirections.actionSettingsToDebug())
                }
            } catch (ex: Exception) {
                // Any failure, whether from navigation or from starting the activity, is logged
                // with its stack trace and swallowed, so the tap simply has no effect.
                L.e(TAG, "onItemClicked: $ex, ${Utils.getStackTrace(ex)}")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the next line, because the factory is still unset until injection.
        App.appComponent.inject(this)
        viewModel = ViewModelProviders.of(this, viewModelFactory).get(SettingsViewModel::class.java)
    }

    /**
     * Only logs the title bar visibility; the view itself comes from the base class.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        L.d(TAG, "onCreateView > TitleBar visibility = ${TitleBar.inst()?.visibility}")
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        L.d(TAG, "onViewCreated, isProfileSyncNeeded? ${Config.isProfileSyncNeeded}, isUserSettingsSyncNeeded? ${Config.isUserSettingsSyncNeeded}")
        // The flag decides the direction of the sync. The data from either path arrives through
        // the userSettings observer below.
        if (Config.isUserSettingsSyncNeeded) {
            viewModel.upload()
        } else {
            viewModel.download()
        }
        // Bound to viewLifecycleOwner, so it stops when the view is destroyed. Each emission
        // replaces the whole row list and redraws every row.
        viewModel.userSettings.observe(viewLifecycleOwner, Observer {
            L.d(TAG, "observe >>>>>>> settings = $it")
            settingAdapter?.setItemList(initSettings())
            settingAdapter?.notifyDataSetChanged()
        })
        viewModel.forceLogout.observe(viewLifecycleOwner, Observer {
            // Only a true value navigates to root; false emissions are ignored.
            if (it) {
                Navigation.findNavController(view).navigateSafe(
                        SettingsPageDirections.actionSettingsToRoot())
            }
        })
    }

    /**
     * Light theme with a cancel home button and no divider under the title.
     */
    override fun setupTitleBar(): TitleBarInfo? = TitleBarInfo(
            titleRes = R.string.settings_title,
            appTheme = AppTheme.LIGHT,
            homeButton = TitleBar.HomeButton.CANCEL,
            dividerVisible = false
    )
}
