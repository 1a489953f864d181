// Stand-in for the Lokalise SDK's update error (com.lokalise.sdk.LokaliseUpdateError), which is
// not served: the reasons a translation update can fail (the stand-in never fails).
package com.lokalise.sdk

enum class LokaliseUpdateError {
    NETWORK_ERROR, SERVER_ERROR
}
