/*
 * Helpers shared by the settings tests: signing in the way the sign-in page does, and finding,
 * scrolling to and clicking what the shown page displays. Pages are reached through the activity's
 * NavHostFragment, and rows through the page's list_view_setting_items RecyclerView. Every action
 * that changes the UI is followed by StubWheel.pump, so queued work runs before the test looks
 * again.
 */
package com.galmetia.smartwheel.settings

import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.repository.SignInRepository
import com.galmetia.smartwheel.stubwheel.StubWheel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/** The settings tests' part: a user signed in earlier, the owner's wheel, and finding/clicking what the page shows. */
object SettingsHost {
    const val OWNER = "owner@example.com"

    /** What SignInViewModel runs on the sign-in page: the global lookup, login, profile, settings. */
    fun signIn(email: String, password: String) = runBlocking {
        // runBlocking waits for all four calls on the IO dispatcher, so sign-in has finished
        // before the caller goes on. The calls run in the sign-in page's order: the global service
        // lookup for the email, then login, then profile, then settings.
        withContext(Dispatchers.IO) {
            val repository = SignInRepository()
            Utils.getGlobalService(email)
            repository.signIn(email, password)
            repository.getUserProfile()
            repository.getUserSettings()
        }
    }

    fun signInOwner() = signIn(OWNER, "Owner1234")

    /** The owner's wheel SWA000207 (as in the stand-in server's data), advertising beside the phone. */
    fun ownerWheel() = StubWheel("SWA000207", "0380730a6537cb10005bc6ddc5d57739",
        "4d459e1fcdbfee9e47aa5eafbc732beedc72630c03fbb0001b100373d4bcfa6f").apply { advertise() }

    fun nav(activity: RootActivity): NavController =
        (activity.supportFragmentManager.fragments.first { it is NavHostFragment } as NavHostFragment).navController

    fun page(activity: RootActivity): Fragment {
        val host = activity.supportFragmentManager.fragments.first { it is NavHostFragment } as NavHostFragment
        // When primaryNavigationFragment is null, the last child fragment is taken as the page
        // shown.
        return host.childFragmentManager.primaryNavigationFragment ?: host.childFragmentManager.fragments.last()
    }

    /** Takes one of the app's navigation actions from the page shown. */
    fun go(activity: RootActivity, action: Int) {
        nav(activity).navigate(action)
        StubWheel.pump(1000)
    }

    fun rows(activity: RootActivity): List<View> {
        val list = page(activity).requireView().findViewById<RecyclerView>(R.id.list_view_setting_items)
        // Returns only the children the RecyclerView has laid out, not every adapter item, so rows
        // scrolled off screen are missing.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun rowTexts(activity: RootActivity): List<List<String>> = rows(activity).map { AppHost.texts(it) }

    /** The row whose texts hold [text], scrolled into view as the user would. */
    fun row(activity: RootActivity, text: String): View {
        val list = page(activity).requireView().findViewById<RecyclerView>(R.id.list_view_setting_items)
        // Checks the laid-out rows before each one-position scroll over the adapter's items. With
        // 10 items it checks at most 11 times, then fails with the destination and the visible row
        // texts in the message.
        for (i in 0 until list.adapter!!.itemCount) {
            rows(activity).firstOrNull { AppHost.texts(it).contains(text) }?.let { return it }
            list.scrollToPosition(i)
            StubWheel.pump(200)
        }
        return rows(activity).firstOrNull { AppHost.texts(it).contains(text) }
            ?: throw AssertionError("no row \"$text\" on ${destination(activity)}: ${rowTexts(activity)}")
    }

    /**
     * Counts adapter items, so unlike rows it includes rows that are not laid out.
     */
    fun rowCount(activity: RootActivity) = page(activity).requireView().findViewById<RecyclerView>(R.id.list_view_setting_items).adapter!!.itemCount

    fun clickRow(activity: RootActivity, text: String, millis: Long = 1000) {
        row(activity, text).performClick()
        StubWheel.pump(millis)
    }

    fun clickRow(activity: RootActivity, resId: Int, millis: Long = 1000) = clickRow(activity, activity.getString(resId), millis)

    fun dialog(activity: RootActivity): DialogFragment? =
        activity.supportFragmentManager.findFragmentByTag("Dialog") as DialogFragment?

    /** Presses the positive button of the dialog shown. */
    fun confirm(activity: RootActivity, millis: Long = 1000) {
        // The !! fails the test here if no dialog is shown.
        dialog(activity)!!.requireView().findViewById<View>(R.id.button_positive).performClick()
        StubWheel.pump(millis)
    }

    fun back(activity: RootActivity, millis: Long = 1000) {
        activity.onBackPressed()
        StubWheel.pump(millis)
    }

    fun destination(activity: RootActivity) = AppHost.destination(activity)
}
