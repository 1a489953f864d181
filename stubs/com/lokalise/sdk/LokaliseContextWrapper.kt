// Stand-in for the Lokalise SDK's context wrapper (com.lokalise.sdk.LokaliseContextWrapper), which
// is not served: strings come from the app's own resources, so the context is handed back as is.
package com.lokalise.sdk

import android.content.Context

object LokaliseContextWrapper {
    @JvmStatic
    fun wrap(context: Context): Context = context
}
