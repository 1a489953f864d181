/*
 * Holds a rotating list of tip strings and a cycling index. init prepends the menu tip;
 * showLockOrUnlock swaps the list for the menu tip plus the tip of the current lock option, and
 * hideLockOrUnlock returns to the menu tip alone with the index reset.
 */
package com.galmetia.smartwheel.ui

import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.model.Config

class UserTip {
    private val messages: ArrayList<String> = arrayListOf()
    private var index: Int = 0

    fun init() {
        messages.add(0, App.context.getString(R.string.menu_tips))
    }

    fun size(): Int = messages.size

    /**
     * Throws if the list is empty, as it is before init.
     */
    fun currentMessage(): String = messages[index]

    fun nextTip(): String {
        // Wraps around: with 2 messages, index 1 becomes 0. With no messages the modulo divides by
        // zero and throws.
        index = (index + 1) % messages.size
        return currentMessage()
    }

    fun showLockOrUnlock() {
        // The index is kept; any value the old list held is still 0 or 1, both valid for the two
        // new messages.
        messages.clear()
        messages.addAll(arrayOf(
            App.context.getString(R.string.menu_tips),
            App.context.getString(Config.lockOption.tips)
        ))
    }

    fun hideLockOrUnlock() {
        messages.clear()
        index = 0
        messages.add(App.context.getString(R.string.menu_tips))
    }
}
