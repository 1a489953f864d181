/*
 * Checks whether a newer app version is published in the store. In the background it fetches the
 * store's details page and takes the text of the first sibling of an element whose own text
 * contains "Current Version". Then, on the main thread, onPostExecute converts that string to a
 * number with calculateVersionCode and compares it with Utils.getVersionCode. If the store number
 * is higher, an APP_UPDATE notice is queued in UpdateDialogQueue. The activity is held weakly, so
 * the task does not keep it alive, and nothing is queued once it has been collected.
 */
package com.galmetia.smartwheel

import android.os.AsyncTask

import androidx.fragment.app.FragmentActivity

import com.galmetia.smartwheel.data.enums.UpdateNotice
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.UpdateDialogQueue

import java.io.IOException
import java.lang.ref.WeakReference

import org.jsoup.Jsoup

class VersionChecker (activity: FragmentActivity) : AsyncTask<Void, String, String>() {
    val TAG = "VersionChecker"


    val reference: WeakReference<FragmentActivity> = WeakReference(activity)

    /**
     * Needs exactly five numeric parts: "1.2.1.1.0" gives 10000+2000+100+10+0 = 12110. Fewer parts
     * or non-numbers throw, and onPostExecute then shows nothing. Parts after the fifth are ignored.
     */
    private fun calculateVersionCode(versionName: String): Int {

        versionName.split('.').apply {
            return this[0].toInt() * 10000 + this[1].toInt() * 1000 + this[2].toInt() * 100 + this[3].toInt() * 10 + this[4].toInt() * 1
        }

    }

    /**
     * Queues the notice instead of showing a dialog directly, and does this only while the
     * activity is still referenced.
     */
    private fun showNewVersionPopup(latestVersionName: String) {
        if (reference.get() != null) {
            UpdateDialogQueue.addDialog(UpdateNotice.APP_UPDATE)
        }
    }

    /**
     * Uses a 10-second timeout. It returns the first sibling text found, or null on an IOException
     * or when no matching element has siblings.
     */
    override fun doInBackground(vararg params: Void?): String? {
        L.d(TAG, "doInBackground");
        try {
            val doc = Jsoup.connect(Config.storeUrl + "store/apps/details?id=com.galmetia.smartwheel&hl=en")
                    .timeout(10000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").referrer("http://www.google.com").get()
            doc?.apply {
                val elements = getElementsContainingOwnText("Current Version")
                for (element in elements) {
                    element.siblingElements()?.iterator()?.apply {
                        if (hasNext()) {
                            return next().text()
                        }
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * A null result, or a version string that cannot be parsed, leaves the app silent. Only a
     * strictly higher number shows the notice, for example 1.2.2.0.0 giving 12200 against 12110.
     */
    override fun onPostExecute(latestVersionName: String?) {
        val currentVersionName = Utils.getVersionName()

        L.d(TAG, "onPostExecute > current: " + currentVersionName + ", latest: " + latestVersionName);

        latestVersionName?.apply {
            val currentVersionCode = Utils.getVersionCode()
            val latestVersionCode = try {
                calculateVersionCode(this)
            } catch (e: IndexOutOfBoundsException) {
                return
            } catch (e: NumberFormatException) {
                return
            }

            L.d(TAG, "onPostExecute > currentCode: " + currentVersionCode + ", latestCode: " + latestVersionCode);

            if (latestVersionCode > currentVersionCode) {
                showNewVersionPopup(latestVersionName)
            }
        }
    }
}
