/*
 * Builds setting items through a mutable builder whose setters return the builder itself for
 * chaining. build() packs id, title, right indicator and listener into a SettingItem, then wraps
 * it with the press flag. That inner item's fields are passed to the superclass constructor, and
 * the item is also kept in the item property.
 */
package com.galmetia.smartwheel.data.entities

import com.galmetia.smartwheel.ui.settings.SettingsAdapter

class GeneralSettingItem private constructor(
        item: SettingItem,
        var enablePress: Boolean
) : SettingItem(item.id, item.title, item.rightIndicator, item.itemListener) {
    /**
     * Starts as the SettingItem whose values went to the superclass; reassigning this var does not
     * change those inherited values.
     */
    var item: SettingItem = item

    // data class with builder pattern
    data class Builder(
            private var id: String = "",
            private var status: String = "",
            private var haveSwitch: Boolean = false,
            private var checked: Boolean = false,
            private var hasIndicator: Boolean = false,
            private var enablePress: Boolean = true,
            private var itemListener: SettingsAdapter.OnItemListener? = null,
            private var hasRightIndicator: Boolean = true,
            private var rightIndicatorStr: String = "",
            private var newUpdate: Boolean = false
    ) {
        /**
         * Must be set through title() before build(), otherwise reading this lateinit property
         * throws UninitializedPropertyAccessException.
         */
        lateinit var title: SettingTitle
        /**
         * Stays Empty unless rightIndicator() is called before build().
         */
        private var rightIndicator: RightIndicator = RightIndicator.Empty

        fun build(): GeneralSettingItem = GeneralSettingItem(
                SettingItem(id, title, rightIndicator, itemListener),
                enablePress
        )

        fun enablePress(enabled: Boolean) = apply { this.enablePress = enabled }

        fun id(id: String) = apply { this.id = id }

        fun itemListener(itemListener: SettingsAdapter.OnItemListener) = apply { this.itemListener = itemListener }

        fun rightIndicator(rightIndicator: RightIndicator) = apply { this.rightIndicator = rightIndicator }

        fun title(title: SettingTitle) = apply { this.title = title }
    }
}
