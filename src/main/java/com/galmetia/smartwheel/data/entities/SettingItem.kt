/*
 * Describes one settings row by its id, title and right-side indicator, plus an optional adapter
 * listener.
 */
package com.galmetia.smartwheel.data.entities

import com.galmetia.smartwheel.ui.settings.SettingsAdapter

open class SettingItem(
    var id             : String = "",
    var title          : SettingTitle,
    var rightIndicator : RightIndicator,
    var itemListener         : SettingsAdapter.OnItemListener? = null
)
