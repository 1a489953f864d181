package com.galmetia.smartwheel.profile

import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.settings.SettingsHost
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.stubserver.StubServer
import com.galmetia.smartwheel.stubwheel.StubWheel
import com.galmetia.smartwheel.ui.MainPage

/** The profile tests' part: sign-in as the sign-in page runs it, and the pages the user walks. */
object ProfileHost {
    const val OWNER = "owner@example.com"

    /** What SignInViewModel.attemptToSignIn runs: the global lookup, login, profile, settings. */
    fun signIn(email: String = OWNER, password: String = "Owner1234") = SettingsHost.signIn(email, password)

    /** Signs the owner in, starts the app and opens the profile from the dashboard's menu. */
    fun openProfile(server: StubServer, before: () -> Unit = {}): RootActivity {
        signIn()
        before()
        val activity = AppHost.launch(millis = 3000).get()
        (page(activity) as MainPage).onMenuItemSelected("profile")
        StubWheel.pump(1500)
        return activity
    }

    fun page(activity: RootActivity): Fragment {
        val host = activity.supportFragmentManager.fragments.first { it is NavHostFragment } as NavHostFragment
        return host.childFragmentManager.primaryNavigationFragment ?: host.childFragmentManager.fragments.last()
    }

    fun texts(activity: RootActivity): List<String> = AppHost.texts(activity.window.decorView)

    /** Clicks the row of a settings-style list that shows [text]. */
    fun clickRow(activity: RootActivity, text: String) {
        val list = page(activity).requireView().findViewById<RecyclerView>(R.id.list_view_setting_items)
        (0 until list.childCount).map { list.getChildAt(it) }.first { AppHost.texts(it).contains(text) }.performClick()
        StubWheel.pump(1000)
    }

    fun click(activity: RootActivity, id: Int) {
        page(activity).requireView().findViewById<View>(id).performClick()
        StubWheel.pump(1500)
    }

    fun home(activity: RootActivity) {
        activity.findViewById<View>(R.id.button_icon).performClick()
        StubWheel.pump(1500)
    }

    /** Swipes a wheel picker until the entry showing [value] is in the middle. */
    fun pick(activity: RootActivity, pickerId: Int, value: Int) {
        val picker = page(activity).requireView().findViewById<RecyclerView>(pickerId)
        StubWheel.pump(500)
        val data = (picker.adapter as com.galmetia.smartwheel.controller.picker.PickerAdapter).data
        picker.smoothScrollToPosition(data.indexOf(value.toString()))
        StubWheel.pump(1500)
    }
}
