// Stand-in for the Lokalise over-the-air translation SDK (com.lokalise.sdk.Lokalise), which is not
// served: no translation bundles are fetched, the app's own string resources are the translations,
// and every update request reports to the callbacks that no update was needed.
package com.lokalise.sdk

import android.content.Context

object Lokalise {
    private val callbacks = LinkedHashSet<LokaliseCallback>()

    @JvmStatic
    fun init(context: Context, sdkToken: String, projectId: String) {
    }

    @JvmStatic
    fun setPreRelease(preRelease: Boolean) {
    }

    @JvmStatic
    fun addCallback(callback: LokaliseCallback) {
        callbacks.add(callback)
    }

    @JvmStatic
    fun removeCallback(callback: LokaliseCallback) {
        callbacks.remove(callback)
    }

    @JvmStatic
    fun updateTranslations() {
        callbacks.toList().forEach { it.onUpdateNotNeeded() }
    }
}
