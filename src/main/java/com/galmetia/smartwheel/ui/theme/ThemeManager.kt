/*
 * Keeps one app-wide theme, starting as LIGHT. setTheme stores the new value before notifying
 * listeners, so any listener that reads theme sees the new value.
 */
package com.galmetia.smartwheel.ui.theme

import androidx.annotation.ColorRes

object ThemeManager {
    interface ThemeChangedListener {
        fun onThemeChanged(appTheme: AppTheme)
    }

    /**
     * LinkedHashSet notifies in registration order and keeps one entry per listener.
     */
    private val listeners: MutableSet<ThemeChangedListener> = LinkedHashSet()
    private var currentTheme: AppTheme

    init {
        currentTheme = AppTheme.LIGHT
    }

    fun getTheme(): AppTheme {
        return currentTheme
    }

    /**
     * The JvmName avoids a JVM signature clash with getTheme.
     */
    val theme: AppTheme
        @JvmName("theme") get() = currentTheme

    fun addListener(listener: ThemeChangedListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ThemeChangedListener) {
        listeners.remove(listener)
    }

    /**
     * Setting the same theme again still notifies every listener.
     */
    fun setTheme(value: AppTheme) {
        currentTheme = value
        for (listener in listeners) {
            listener.onThemeChanged(value)
        }
    }

    data class ViewGroupTheme(@ColorRes val backgroundColor: Int)

    data class TextViewTheme(@ColorRes val textColor: Int)

    data class ButtonTheme(@ColorRes val backgroundTint: Int, @ColorRes val textColor: Int)
}
