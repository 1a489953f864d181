/*
 * Base page that sets up a shared title bar, inflates the page's layout and colours the page for a
 * theme. onCreateView registers the page with ThemeManager, applies the TitleBarInfo from
 * setupTitleBar to TitleBar.inst() and hooks the home listener, then inflates layoutResId.
 * onViewCreated applies the first theme, and onDestroyView undoes both registrations. A subclass
 * must return a non-null TitleBarInfo from setupTitleBar, or onCreateView throws.
 */
package com.galmetia.smartwheel.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.navigation.Navigation

import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.ui.control.Page
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.ui.theme.ThemeManager

open class TitleBarPage : Page(), ThemeManager.ThemeChangedListener {
    /**
     * Result of setupTitleBar from the latest onCreateView; onViewCreated reads its appTheme when
     * live theme changes are off.
     */
    private var titleBarInfo: TitleBarInfo? = null

    /**
     * Forwards taps to onHomeClicked only while the page has a view, and returns true even when
     * there is none.
     */
    private val homeListener = object : TitleBar.HomeListener {
        override fun onHomeClick(v: View?): Boolean {
            view?.let { onHomeClicked(it) }
            return true
        }
    }

    /**
     * Gives subclasses the same object that onCreateView registers and onDestroyView unregisters.
     */
    protected fun getHomeListener() = homeListener

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        ThemeManager.addListener(this)
        titleBarInfo = setupTitleBar()?.apply {
            L.w(TAG, "onCreateView > titleRes:$titleRes, appTheme:$appTheme, homeButton:$homeButton")
            // When TitleBar.inst() returns null the bar is left as it is, but titleBarInfo is
            // still kept and the layout is still inflated.
            TitleBar.inst()?.let { bar ->
                bar.setTitle(if (titleRes == 0) "" else getString(titleRes), appTheme, homeButton)
                bar.setDividerVisibility(dividerVisible)
                bar.enableChangeTheme(enableChangeTheme)
                bar.registerHomeListener(homeListener)
                bar.show()
            }
        }
        // Precondition: setupTitleBar must return non-null; the default null ends in this
        // exception.
        return if (titleBarInfo != null)
            inflater.inflate(layoutResId(), container, false)
        else throw Exception("PageInfo should be initialized")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registrations in onCreateView so a destroyed view gets no theme callbacks
        // and the bar holds no listener of this page.
        ThemeManager.removeListener(this)
        TitleBar.inst()?.unregisterHomeListener(homeListener)
    }

    open fun onHomeClicked(v: View) {
        Navigation.findNavController(v).navigateUp()
    }

    override fun onThemeChanged(appTheme: AppTheme) {
        // Theme broadcasts are ignored unless a subclass opts in through enableChangeTheme.
        if (enableChangeTheme())
            updateTheme(appTheme)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Example: with enableChangeTheme false and a TitleBarInfo theme of LIGHT, the page is
        // coloured LIGHT whatever ThemeManager.theme is.
        if (enableChangeTheme()) {
            updateTheme(ThemeManager.theme)
        } else {
            titleBarInfo?.let { updateTheme(it.appTheme) }
        }
    }

    /**
     * Requires the host activity to be a RootActivity; the light status bar flag is set only for
     * AppTheme.LIGHT, and the background changes only if the layout has a view with id root and a
     * context is attached.
     */
    open fun updateTheme(appTheme: AppTheme) {
        (activity as RootActivity).changeStatusBarUIColor(appTheme == AppTheme.LIGHT)
        val root = view?.findViewById<View>(R.id.root)
        context?.let { context ->
            root?.setBackgroundColor(ContextCompat.getColor(context, appTheme.viewGroupTheme.backgroundColor))
        }
    }

    /**
     * Default layout for subclasses that do not override it.
     */
    open fun layoutResId() = R.layout.page_settings

    open fun setupTitleBar(): TitleBarInfo? = null

    open fun enableChangeTheme() = false

    companion object {
        private const val TAG = "TitleBarPage"
    }
}
