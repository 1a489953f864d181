/*
 * Draws a themed header bar with a title, a home icon and an optional reset icon, inflated from a
 * layout into this RelativeLayout. Callers set the title, colors and home icon in one step through
 * setTitle, or change just the icon through setMode; both store the theme and mode that later icon
 * and theme updates read. A home-icon click goes to every registered HomeListener unless the mode
 * is NONE, while onBackPressed asks one listener only. While attached, the bar listens to
 * ThemeManager and, if enabled, recolors itself on theme changes.
 */
package com.galmetia.smartwheel.ui.control

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.ui.theme.ThemeManager
import java.util.HashSet
import java.util.Locale

class TitleBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle),
    ThemeManager.ThemeChangedListener {

    /**
     * When false, theme-change events from ThemeManager are ignored and the colors set by setTitle
     * stay in place.
     */
    private var enableChangeTheme: Boolean = false
    /**
     * Theme last applied; setMode reads its homeButtons to pick the icon for a new mode.
     */
    private var mAppTheme: AppTheme

    private val mDivider: View
    private val mHomeIcon: ImageButton
    private val mResetIcon: ImageButton

    private val mTitle: FlatButton

    /**
     * Current mode; NONE both blocks home clicks and selects entry 0 of the theme's homeButtons.
     */
    private var mHomeButton: HomeButton

    private var resetListener: OnResetListener? = null

    /**
     * A set, so registering the same listener twice keeps one entry, and it is notified once per
     * click.
     */
    private val homeListeners = HashSet<HomeListener>()

    init {
        mAppTheme = AppTheme.LIGHT
        mHomeButton = HomeButton.NONE

        // A ViewGroup skips onDraw by default; this turns drawing back on for the bar itself.
        setWillNotDraw(false)
        // Attaches the layout's children directly to this view, so the findViewById lookups below
        // must come after it.
        View.inflate(context, R.layout.title_bar, this)

        mHomeIcon = findViewById(R.id.button_icon)
        mResetIcon = findViewById(R.id.button_reset)
        mTitle = findViewById(R.id.title_text)
        mDivider = findViewById(R.id.divider)

        bindControls()
    }

    private fun bindControls() {
        mHomeIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (mHomeButton != HomeButton.NONE) {
                    for (listener in homeListeners) {
                        listener.onHomeClick(v)
                    }
                }
            }
        })
    }

    fun enableChangeTheme(enable: Boolean) {
        enableChangeTheme = enable
    }

    fun hide() {
        visibility = View.GONE
    }

    fun hideMenu() {
        mHomeIcon.visibility = View.INVISIBLE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registered only while attached and removed again on detach, so a bar off screen gets no
        // theme callbacks.
        ThemeManager.addListener(this)
    }

    fun onBackPressed(): Boolean {
        val iterator: Iterator<HomeListener> = homeListeners.iterator()
        // Only the first listener the set yields is asked, and its result is returned; with no
        // listeners the answer is false.
        return iterator.hasNext() && iterator.next().onHomeClick()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        ThemeManager.removeListener(this)
    }

    override fun onThemeChanged(appTheme: AppTheme) {
        if (enableChangeTheme) {
            mAppTheme = appTheme
            mTitle.setTextColor(ContextCompat.getColor(context, appTheme.textViewTheme.textColor))
            setBackgroundColor(ContextCompat.getColor(context, appTheme.viewGroupTheme.backgroundColor))
            // The icon is picked by the stored mode's index, e.g. BACK has index 1 and gets
            // appTheme.homeButtons[1].
            mHomeIcon.setImageResource(appTheme.homeButtons[mHomeButton.index])
        }
    }

    fun registerHomeListener(listener: HomeListener) {
        homeListeners.add(listener)
    }

    fun setDividerVisibility(visible: Boolean) {
        mDivider.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setHomeEnabled(enabled: Boolean) {
        mHomeIcon.isEnabled = enabled;
    }

    /**
     * Set the margin top for title bar to the status bar height, or to 0 when disabled.
     */
    fun setMarginTopEnabled(enabled: Boolean) {
        // The cast requires layoutParams to be set already and to support margins; otherwise it
        // throws.
        val params = layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = if (enabled) resources.getDimensionPixelOffset(R.dimen.status_bar_height) else 0
        // Reassigning the params is what makes the new margin take effect in the next layout pass.
        layoutParams = params
    }

    fun setMode(homeButton: HomeButton) {
        mHomeButton = homeButton
        mHomeIcon.setImageResource(mAppTheme.homeButtons[homeButton.index])
    }

    fun setResetListener(listener: OnResetListener?) {
        // Hidden first so that passing null leaves the reset icon gone.
        mResetIcon.visibility = View.GONE
        resetListener = listener

        if (listener != null) {
            mResetIcon.visibility = View.VISIBLE
            mResetIcon.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    listener.onReset()
                }
            })
        }
    }

    fun setTitle(title: String = "", appTheme: AppTheme = AppTheme.DARK, homeButton: HomeButton = HomeButton.NONE) {
        L.w(
            TAG,
            "setTitle > title:" + title
                    + ", appTheme:" + appTheme + ", homeButton:" + homeButton
        )

        mAppTheme = appTheme
        // Both values are stored so a later setMode or theme change starts from what this call
        // applied.
        mHomeButton = homeButton

        // Shown in upper case for the device locale, e.g. "settings" becomes "SETTINGS".
        mTitle.text = title.uppercase(Locale.getDefault())
        mTitle.setTextColor(ContextCompat.getColor(context, appTheme.textViewTheme.textColor))
        setBackgroundColor(ContextCompat.getColor(context, appTheme.viewGroupTheme.backgroundColor))

        mHomeIcon.setImageResource(appTheme.homeButtons[homeButton.index])
    }

    fun setTitleVisibility(visibility: Int) {
        mTitle.visibility = visibility
    }

    fun show() {
        visibility = View.VISIBLE
        // Also undoes hideMenu, which only made the home icon invisible.
        mHomeIcon.visibility = View.VISIBLE
    }

    fun unregisterHomeListener(listener: HomeListener) {
        homeListeners.remove(listener)
    }

    enum class HomeButton(val index: Int) {
        NONE(0), BACK(1), CANCEL(2)
    }

    interface HomeListener {
        fun onHomeClick(v: View? = null): Boolean
    }

    interface OnResetListener {
        fun onReset()
    }

    companion object {
        private const val TAG = "TitleBar"

        /**
         * One shared bar reference, set by setInstance and returned by inst; null until set.
         */
        @SuppressLint("StaticFieldLeak")
        private var mInstance: TitleBar? = null
        private val sInstance = SparseArray<TitleBar>()

        @JvmStatic
        fun inst(): TitleBar? {
            return mInstance
        }

        @JvmStatic
        fun setInstance(titleBar: TitleBar?) {
            mInstance = titleBar
        }

        @JvmStatic
        fun release(activity: FragmentActivity) {
            // Entries are keyed by the activity's hashCode.
            sInstance.remove(activity.hashCode())
        }
    }
}
