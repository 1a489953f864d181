/*
 * Describes a setting's heading in one of two forms: a context with an optional description, or a
 * context with a required hint.
 */
package com.galmetia.smartwheel.data.entities

sealed class SettingTitle {
  data class ContextOnly(val context: String, val description: String? = null) : SettingTitle()

  data class ContextWithHint(val context: String, val hint: String) : SettingTitle()
}
