/*
 * Builds selectable settings rows whose right indicator is a selection mark. The Builder gathers
 * id, title, listener and selected flag, then wraps them in a SettingItem that this subclass both
 * extends and keeps as item.
 */
package com.galmetia.smartwheel.data.entities

import com.galmetia.smartwheel.ui.settings.SettingsAdapter

/**
 * The private constructor forces creation through Builder; the super call copies the wrapped
 * item's id, title, indicator and listener.
 */
class CategorySettingItem private constructor(var item: SettingItem, var selected: Boolean) :
    SettingItem(item.id, item.title, item.rightIndicator, item.itemListener) {

    data class Builder(
        private var id: String = "",
        private var checked: Boolean = false,
        private var itemListener: SettingsAdapter.OnItemListener? = null
    ) {
        /**
         * Calling build() before title() throws UninitializedPropertyAccessException.
         */
        lateinit var title: SettingTitle
        private var rightIndicator: RightIndicator = RightIndicator.Selection(false)

        fun id(id: String) = apply {
            this.id = id
        }

        fun title(title: SettingTitle) = apply {
            this.title = title
        }

        fun selected(selected: Boolean) = apply {
            this.rightIndicator = RightIndicator.Selection(selected)
        }

        fun itemListener(itemListener: SettingsAdapter.OnItemListener) = apply {
            this.itemListener = itemListener
        }

        fun build(): CategorySettingItem {
            return CategorySettingItem(
                item = SettingItem(id, title, rightIndicator, itemListener),
                selected = (rightIndicator as RightIndicator.Selection).selected
            )
        }
    }
}
