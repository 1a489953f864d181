/*
 * Checks resources against what the app code expects of them, inside a launched RootActivity. The
 * first test inflates each listed layout, or uses the window for activity_root, and for each
 * "id:Type" entry resolves the id by name, finds the view and checks that it is an instance of the
 * class type() loads from the listed packages. The second test takes each page's Directions
 * companion, calls every factory that returns NavDirections with default arguments, and checks
 * that the graph destinations for that page hold the action, that its target exists and that the
 * target declares every argument the direction carries. Both tests collect each failure as text
 * and assert that the list is empty, so one run reports all of them.
 */
package com.galmetia.smartwheel.structure

import android.view.View
import android.widget.FrameLayout
import androidx.navigation.NavDirections
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** The screens' resources against what the code asks of them: layouts' views and the graph's actions. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ResourcesTest {
    /**
     * Each layout the code names -> "id:Type" of every view the code looks up in it, with the type it
     * casts to (findViewById<Type>, "as Type", the typed fields, the synthetic properties of
     * MainPageView and SettingsAdapter, TitleBarPage's root, RootActivity's radio button ids).
     */
    private val layouts = mapOf(
        "activity_root" to "title_bar:TitleBar",
        "category_item" to "text_title:TextView text_subtitle:TextView image_right_selected:View",
        "eeyo_power_appwidget" to "deep_link_button:View",
        "error_code_dialog" to "editErrorType:FontEditText editErrorCode:FontEditText button_try:RelativeLayout",
        "fragment_main_page" to "connection_hint:MultiFontTextView image_ble_state:ImageView textBatteryLevel:FlatButton " +
            "textDistanceAvailable:FlatButton batteryDivider:TextView batteryLevelBar:LottieAnimationView " +
            "lottieBleStateLight:LottieAnimationView lottieBleStateDark:LottieAnimationView textTypeLeft:FlatButton " +
            "textValueLeft:FlatButton textUnitLeft:FlatButton textTypeRight:FlatButton textValueRight:FlatButton " +
            "textUnitRight:FlatButton dashboardDivider:TextView logo:ImageView warning_icon:ImageView " +
            "protection_icon:ImageView warning_close:ImageView warning_view:RelativeLayout main_page_tips:MultiFontTextView " +
            "warning_title:MultiFontTextView warning_message:MultiFontTextView protection_text:MultiFontTextView " +
            "ble_state_view:LinearLayout add_wheel_button:FlatButton battery_view:FrameLayout viewBatteryInfo:LinearLayout " +
            "viewBleState:FrameLayout batteryChargingBar:LottieAnimationView protection_hint:LinearLayout",
        "fragment_root" to "",
        "info_dialog" to "title_text:FlatButton message_text:FlatButton button_positive_alert:FlatButton " +
            "button_positive_normal:FlatButton button_positive:RelativeLayout button_negative:FlatButton",
        "layout_waiting_view" to "image_loading:ImageView",
        "number_picker_big_item" to "tv_item:TextView",
        "number_picker_small_item" to "tv_item:TextView",
        "page_base_web" to "web_view:ObservableWebView root:View",
        "page_body_data" to "background_image:ImageView button_agree:FlatButton button_skip:FlatButton",
        "page_body_data_edit" to "picker_main:NumberPicker picker_sub:NumberPicker text_result:MultiFontTextView button_save:FlatButton",
        "page_body_data_edit_2" to "mainNumberPicker:RecyclerView profileMainUnit:FlatButton button_save:FlatButton subNumberPicker:RecyclerView " +
            "profileSubUnit:FlatButton",
        "page_confirm_unpair" to "btn_unpair_confirm:MultiFontTextView btn_unpair_cancel:MultiFontTextView root:View",
        "page_contact_us" to "issue_description_input:FontEditText download_progress:ContentLoadingProgressBar loading_view:LinearLayout " +
            "text_empty_content_warning:FlatButton initial_view:RelativeLayout report_sent_view:RelativeLayout " +
            "button_bottom:FlatButton category_description:MultiFontTextView category_title:MultiFontTextView " +
            "category_view:RelativeLayout attachment_icon:LinearLayout thumbnail_list:RecyclerView " +
            "loading_animation:ImageView issue_description_title:MultiFontTextView",
        "page_dashboard_setting" to "textBallValue:FlatButton textBallHint:FlatButton textTypeLeft:FlatButton textValueLeft:FlatButton " +
            "textUnitLeft:FlatButton textTypeRight:FlatButton textValueRight:FlatButton textUnitRight:FlatButton " +
            "dashboardLeft:LinearLayout dashboardRight:LinearLayout dashboardDivider:TextView imageBall:ImageView root:View",
        "page_debug" to "draw_text_view:DrawTextView always_app_update:CheckBox always_fota_update:CheckBox " +
            "always_charging_reminder:CheckBox enable_dashboard_statistics:CheckBox cb_dark_mode:CheckBox " +
            "confirm_button:FlatButton main_url:FontEditText btn_insert:Button btn_delete:Button list_view_ble_cmd:ListView " +
            "root:View",
        "page_edit_birthday" to "text_birthday:MultiFontTextView date_picker_birthday:DatePicker button_save:MultiFontTextView root:View",
        "page_edit_name" to "edittext_user_name:FontEditText button_save:FlatButton root:View",
        "page_eula" to "web_view:ObservableWebView bottom_view:RelativeLayout eula_i_agree:FlatButton eula_sign_out:FlatButton " +
            "root:View",
        "page_fota_release_note" to "text_release_note:MultiFontTextView text_firmware_update_version:FlatButton btn_fota_update:MultiFontTextView " +
            "root:View",
        "page_fota_success" to "btn_fota_update:FlatButton root:View",
        "page_fota_upload" to "text_fota_downloading:MultiFontTextView text_fota_reminder:MultiFontTextView " +
            "text_fota_upload_progress_value:MultiFontTextView progressbar_fota_upload_progress:ContentLoadingProgressBar",
        "page_landing" to "btn_signup:FlatButton btn_signin:FlatButton video:TextureVideoView",
        "page_main" to "text_hrm:MultiFontTextView pulseHR:HeartRatePulseView ble_state_view:LinearLayout add_wheel_button:FlatButton " +
            "bottom_view:ConstraintLayout layoutDashboard:LinearLayout web_view:ObservableWebView logo:ImageView " +
            "batteryLevelBar:LottieAnimationView warning_view:RelativeLayout connection_hint:MultiFontTextView " +
            "battery_view:FrameLayout viewBatteryInfo:LinearLayout viewBleState:FrameLayout text_avg_speed:MultiFontTextView " +
            "text_cal:MultiFontTextView text_consumption:MultiFontTextView text_distance:MultiFontTextView " +
            "dashboardLeft:LinearLayout dashboardRight:LinearLayout dashboardDivider:TextView textTypeLeft:FlatButton " +
            "textValueLeft:FlatButton textUnitLeft:FlatButton textTypeRight:FlatButton textValueRight:FlatButton " +
            "textUnitRight:FlatButton waitingView:WaitingView batteryLoadingBar:LottieAnimationView " +
            "textBatteryLevel:FlatButton textDistanceAvailable:FlatButton warning_title:MultiFontTextView " +
            "warning_message:MultiFontTextView main_page_tips:MultiFontTextView image_ble_state:ImageView " +
            "batteryChargingBar:LottieAnimationView protection_text:MultiFontTextView batteryDivider:TextView " +
            "warning_icon:ImageView protection_icon:ImageView warning_close:ImageView " +
            "lottieBleStateLight:LottieAnimationView lottieBleStateDark:LottieAnimationView protection_hint:LinearLayout",
        "page_manual_code" to "video:TextureVideoView uuid_input:FontEditText root:View",
        "page_measure_unit" to "button_next:MultiFontTextView root:View",
        "page_oobe_complete" to "activated_description:TextView activated_tutorial:FlatButton activated_lets_roll:FlatButton",
        "page_oobe_tutorial" to "content_pager:CustomPager button_main:FlatButton view_pager_indicator:TabLayout root:View",
        "page_pairing_intro" to "content_pager:CustomPager button_main:FlatButton button_sub:FlatButton",
        "page_pairing_loading" to "loading_view:ImageView",
        "page_profile" to "image_user_avatar:ImageView text_total_distance:MultiFontTextView profile_scroll_view:ScrollView " +
            "view_avatar_background:View image_avatar_bg:ImageView root:View",
        "page_scan_qr_code" to "scanner_view:CustomizeQRScannerView uuid_description:FlatButton cb_flashlight:CheckBox",
        "page_settings" to "list_view_setting_items:RecyclerView using_region_statement:MultiFontTextView root:View",
        "page_sign_in" to "user_name:FontEditText user_password:FontEditText button_main:FlatButton sign_in_input_view:RelativeLayout " +
            "forget_password:FlatButton flavor_view:RadioGroup account_switch:ImageButton button_pa:RadioButton " +
            "waiting_view:WaitingView button_pro:RadioButton button_dev:RadioButton",
        "page_tutorial" to "content_pager:CustomPager view_pager_indicator:TabLayout root:View",
        "page_unpair_success" to "btn_unpair_success:FlatButton root:View",
        "progress_dialog" to "progress:ProgressView percent_text:FlatButton message:FlatButton",
        "ride_summary_dialog" to "mapView:MapView button_confirm:RelativeLayout",
        "setting_general_item" to "text_context:TextView text_description:TextView text_hint:TextView text_context_with_hint:TextView " +
            "text_right_indicator:TextView image_right_arrow:View image_right_selected:View image_checkbox_checked:View " +
            "toggle_button:CompoundButton text_update_indicator:View",
        "setting_general_item_dark" to "text_context:TextView text_description:TextView text_hint:TextView text_context_with_hint:TextView " +
            "text_right_indicator:TextView image_right_arrow:View image_right_selected:View image_checkbox_checked:View " +
            "toggle_button:CompoundButton text_update_indicator:View",
        "thumbnail_item" to "thumbnail_view:ImageView thumbnail_cancel:ImageView",
        "title_bar" to "button_icon:ImageButton button_reset:ImageButton title_text:FlatButton divider:View",
        "view_pager_tutorial" to "top_video:TextureView text_tutorial:LinearLayout text_tutorial_title:FlatButton " +
            "text_tutorial_description:FlatButton",
        "yes_no_dialog" to "title_text:FlatButton message_text:FlatButton button_positive_alert:FlatButton " +
            "button_positive_normal:FlatButton button_negative:FlatButton button_positive:RelativeLayout",
    )

    /**
     * Prefixes tried in order for each short type name in the layouts table; the list must cover
     * every type named there, for example LottieAnimationView under com.airbnb.lottie. and MapView
     * under the maps package. If two packages held the same simple name, the earlier prefix would
     * decide.
     */
    private val packages = listOf("com.galmetia.smartwheel.ui.control.", "android.widget.", "android.view.",
        "androidx.recyclerview.widget.", "androidx.constraintlayout.widget.", "androidx.core.widget.",
        "com.google.android.material.tabs.", "com.airbnb.lottie.", "com.google.android.gms.maps.", "me.dm7.barcodescanner.core.")

    /**
     * Every prefix is tried with Class.forName and failures are dropped; first() throws
     * NoSuchElementException when no package holds the name, so a type no prefix can load ends the
     * test with an exception instead of a listed entry.
     */
    private fun type(name: String): Class<*> =
        packages.mapNotNull { runCatching { Class.forName(it + name) }.getOrNull() }.first()

    /** The Directions classes of the code; each belongs to the destination of the page named before "Directions". */
    private val directions = listOf("debug.DebugPage", "ui.RootFragment", "ui.MainPage", "ui.profile.HeightEditPage",
        "ui.profile.WeightEditPage", "ui.profile.ProfilePage", "ui.oobe.PairingLoadingPage", "ui.oobe.ManualCodePage",
        "ui.oobe.LandingPage", "ui.oobe.OobeTutorialPage", "ui.oobe.SignInPage", "ui.oobe.ScanQRCodePage",
        "ui.oobe.PairingIntroPage", "ui.oobe.BodyDataPage", "ui.oobe.OobeCompletePage", "ui.settings.deactivate.ConfirmUnpairPage",
        "ui.settings.deactivate.UnpairSuccessPage", "ui.settings.fota.FotaUploadingPage", "ui.settings.fota.FotaReleaseNotePage",
        "ui.settings.PowerOptionPage", "ui.settings.MeasureUnitPage", "ui.settings.SettingsPage", "ui.settings.AppSettingsPage",
        "ui.settings.DashboardSettingPage", "ui.settings.WheelInfoPage", "ui.help.EulaPage", "ui.help.ContactUsPage")
        .map { "com.galmetia.smartwheel.$it" }

    @Test
    fun everyLayoutHoldsTheViewsTheCodeLooksUp() {
        AppHost.supplyService()
        val server = AppHost.startServer()
        val activity = AppHost.launch().get()
        // Each layout yields one text per failing entry and nothing for passing ones, and flatMap
        // joins them into a single list across all layouts.
        val missing = layouts.flatMap { (layout, views) ->
            val root = if (layout == "activity_root") activity.window.decorView
            else activity.layoutInflater.inflate(activity.resources.getIdentifier(layout, "layout", activity.packageName), FrameLayout(activity), true)
            // fragment_root's empty string splits to one empty token, which the filter drops, so
            // that layout only has to inflate and adds no view checks.
            views.split(" ").filter { it.isNotEmpty() }.mapNotNull { entry ->
                val (id, typeName) = entry.split(":")
                // getIdentifier returns 0 for an id name it does not know, so such an entry is
                // looked up under id 0.
                val view: View? = root.findViewById(activity.resources.getIdentifier(id, "id", activity.packageName))
                // An entry fails when the view is absent or not an instance of the expected class.
                // The text names layout, id, expected type and the class found, for example
                // "page_debug/list_view_ble_cmd:ListView (null)" when no view has that id.
                if (view != null && type(typeName).isInstance(view)) null else "$layout/$id:$typeName (${view?.javaClass?.simpleName})"
            }
        }
        // Comparing with an empty list makes the failure message print every failing entry at
        // once.
        assertEquals(emptyList<String>(), missing)
        server.stop()
    }

    @Test
    fun everyDirectionsActionIsInTheGraphWithItsArguments() {
        AppHost.supplyService()
        val server = AppHost.startServer()
        val activity = AppHost.launch().get()
        // The NavHostFragment is picked from the activity's fragments, and first throws if none is
        // present, before any page is checked.
        val host = activity.supportFragmentManager.fragments.first { it is NavHostFragment } as NavHostFragment
        val graph = host.navController.graph
        // Turns a resource id into its entry name, so messages show action and destination names
        // instead of numbers.
        val name = { id: Int -> activity.resources.getResourceEntryName(id) }
        val faults = directions.flatMap { page ->
            // the graph hosts the body-data pages' "2" versions, which use the same Directions
            val sources = graph.filter { (it as? FragmentNavigator.Destination)?.className in listOf(page, page + "2") }
            // A page with no destination gives one message, and its Directions class is not
            // inspected.
            if (sources.isEmpty()) return@flatMap listOf("no destination for $page")
            // A Kotlin companion object is reached through the static field Companion, so
            // get(null) reads it without an instance.
            val companion = Class.forName(page + "Directions").getField("Companion").get(null)
            // Factories are the declared, non-synthetic methods whose return type is a
            // NavDirections type; each one gives one direction to check against every source
            // destination.
            companion.javaClass.declaredMethods.filter { !it.isSynthetic && NavDirections::class.java.isAssignableFrom(it.returnType) }.flatMap { factory ->
                val args = factory.parameterTypes.map { mapOf(String::class.java to "x", Int::class.java to 0, Boolean::class.java to false)[it] }
                // The direction is built only to read its actionId and argument keys; the argument
                // values themselves are never compared.
                val direction = factory.invoke(companion, *args.toTypedArray()) as NavDirections
                sources.flatMap { source ->
                    val action = source.getAction(direction.actionId)
                    val target = action?.destinationId?.let { graph.findNode(it) }
                    when {
                        action == null -> listOf("${name(source.id)} lacks ${name(direction.actionId)}")
                        target == null -> listOf("${name(direction.actionId)} leads nowhere")
                        else -> direction.arguments.keySet().filter { it !in target.arguments }
                            .map { "${name(target.id)} lacks argument $it of ${name(direction.actionId)}" }
                    }
                }
            }
        }
        // Every fault across all pages appears in one failure message.
        assertEquals(emptyList<String>(), faults)
        server.stop()
    }
}
