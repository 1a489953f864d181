/*
 * Provides the two navigation actions out of the landing page: sign in with no arguments, and the
 * web page with a title and url.
 */
package com.galmetia.smartwheel.ui.oobe

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galmetia.smartwheel.R

class LandingPageDirections private constructor() {
    /**
     * Because this is a data class, two actions with the same title and url are equal.
     */
    private data class ActionLandingToBaseWeb(
        val title: String?,
        val url: String
    ) : NavDirections {
        override fun getActionId() = R.id.action_landing_to_baseWeb

        /**
         * Each call builds a fresh Bundle with the keys title and url, and a null title is stored
         * as null.
         */
        override fun getArguments(): Bundle {
            var result = Bundle()
            result.putString("title", this.title)
            result.putString("url", this.url)
            return result
        }
    }

    companion object {
        fun actionLandingToSignIn(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_landing_to_signIn)
        }

        fun actionLandingToBaseWeb(title: String?, url: String): NavDirections {
            return ActionLandingToBaseWeb(title, url)
        }
    }
}
