// Stand-in for the Lokalise SDK's update callback (com.lokalise.sdk.LokaliseCallback), which is
// not served: the members the app implements.
package com.lokalise.sdk

interface LokaliseCallback {
    fun onUpdated(previousBundleVersion: Long, currentBundleVersion: Long)

    fun onUpdateFailed(error: LokaliseUpdateError)

    fun onUpdateNotNeeded()
}
