/*
 * Builds the navigation requests that leave the profile screen. Four destinations need only an
 * action id. Weight and height editing also carry a title, a button label and a button state,
 * packed into a Bundle under the keys "title", "buttonText" and "buttonState". Callers get
 * NavDirections from the companion factories and hand them to a NavController. The private
 * constructor and private data classes leave those factories as the only way to build them.
 */
package com.galmetia.smartwheel.ui.profile

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galmetia.smartwheel.R

class ProfilePageDirections private constructor() {
  private data class ActionProfileToWeightEdit(
    val title: String,
    val buttonText: String,
    val buttonState: Int
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_profile_to_weightEdit

    /**
     * The Bundle keys must match the argument names the destination reads. A mismatched key leaves
     * that argument missing on arrival.
     */
    override fun getArguments(): Bundle {
        val result = Bundle()
        result.putString("title", this.title)
        result.putString("buttonText", this.buttonText)
        result.putInt("buttonState", this.buttonState)
        return result
      }
  }

  /**
   * Same shape as the weight action but points at the height editor. Because both are data
   * classes, two requests with equal fields compare equal.
   */
  private data class ActionProfileToHeightEdit(
    val title: String,
    val buttonText: String,
    val buttonState: Int
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_profile_to_heightEdit

    override fun getArguments(): Bundle {
        val result = Bundle()
        result.putString("title", this.title)
        result.putString("buttonText", this.buttonText)
        result.putInt("buttonState", this.buttonState)
        return result
      }
  }

  companion object {
    fun actionProfileToRoot(): NavDirections =
        ActionOnlyNavDirections(R.id.action_profile_to_root)

    fun actionProfileToNameEdit(): NavDirections =
        ActionOnlyNavDirections(R.id.action_profile_to_nameEdit)

    fun actionProfileToBirthdayEdit(): NavDirections =
        ActionOnlyNavDirections(R.id.action_profile_to_birthdayEdit)

    /**
     * buttonState passes through unchanged. WeightEditPage treats 1 as "go back after saving" and
     * 2 as "no back button, then continue to height".
     */
    fun actionProfileToWeightEdit(
      title: String,
      buttonText: String,
      buttonState: Int
    ): NavDirections = ActionProfileToWeightEdit(title, buttonText, buttonState)

    fun actionProfileToHeightEdit(
      title: String,
      buttonText: String,
      buttonState: Int
    ): NavDirections = ActionProfileToHeightEdit(title, buttonText, buttonState)

    fun actionProfileToGenderEdit(): NavDirections =
        ActionOnlyNavDirections(R.id.action_profile_to_genderEdit)
  }
}
