/*
 * Builds Navigation-component directions for leaving the sign-in screen. Each companion factory
 * returns a NavDirections that carries one action id and, for two of its three targets, a Bundle
 * of arguments under fixed keys, which the destination must read back by the same names.
 */
package com.galmetia.smartwheel.ui.oobe

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galmetia.smartwheel.R

/**
 * The private constructor leaves the companion factories as the only way to create these
 * directions.
 */
class SignInPageDirections private constructor() {
  private data class ActionSignInToEula(val isFromLogin: Boolean) : NavDirections {
    override fun getActionId(): Int = R.id.action_signIn_to_eula

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putBoolean("isFromLogin", this.isFromLogin)
      return result
    }
  }

  private data class ActionSignInToBaseWeb(val title: String?, val url: String) : NavDirections {
    override fun getActionId(): Int = R.id.action_signIn_to_baseWeb

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("title", this.title)
      result.putString("url", this.url)
      return result
    }
  }

  companion object {
    fun actionSignInToRoot(): NavDirections = ActionOnlyNavDirections(R.id.action_signIn_to_root)

    fun actionSignInToEula(isFromLogin: Boolean): NavDirections = ActionSignInToEula(isFromLogin)

    fun actionSignInToBaseWeb(title: String?, url: String): NavDirections =
        ActionSignInToBaseWeb(title, url)
  }
}
