/*
 * Shows a three-step swipeable tutorial, one TutorialPagerPage per OobeTutorial entry, with a main
 * button that advances the pager and, on the last step, navigates to the root destination.
 * onViewCreated wires the page listener, button and tab indicator to the content pager, and
 * onActivityCreated, which runs afterwards, attaches the adapter. The selected position picks the
 * button text through OobeTutorial.fromPageIndex.
 */
package com.galmetia.smartwheel.ui.oobe

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.navigation.Navigation
import androidx.viewpager.widget.ViewPager
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.helper.MediaPlayerManager
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.ui.TitleBarPage
import com.galmetia.smartwheel.ui.control.CustomPager
import com.galmetia.smartwheel.ui.control.FlatButton
import com.galmetia.smartwheel.ui.control.Page
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.control.TutorialPagerPage
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.google.android.material.tabs.TabLayout

class OobeTutorialPage : TitleBarPage() {
    companion object {
        const val TAG = "OobeTutorialPage"

        fun newInstance(): OobeTutorialPage = OobeTutorialPage()
    }

    /**
     * Each entry is one step, and pageIndex must equal its declaration position: the adapter
     * builds pages in declaration order, while fromPageIndex and the click handler look steps up
     * by pager position. buttonHeight is passed unchanged to TutorialPagerPage.
     */
    enum class OobeTutorial(val pageIndex: Int, @StringRes val titleResId: Int, @StringRes val descriptionResId: Int, @StringRes val fileResId: Int, @StringRes val buttonResId: Int, val buttonHeight: Int = 0) {
        LOCK(0, R.string.tutorial_lock_and_unlock_title, R.string.tutorial_lock_and_unlock_msg, R.raw.swa_tutorial_lock, R.string.general_next_btn, 84),
        MENU(1, R.string.tutorial_menu_title, R.string.tutorial_menu_msg, R.raw.swa_tutorial_open_menu, R.string.general_next_btn, 84),
        SWITCH_MODE(2, R.string.tutorial_switch_mode_title, R.string.tutorial_switch_mode_msg, R.raw.swa_tutorial_mode_change, R.string.general_let_us_roll_btn, 84);

        companion object {
            /**
             * Maps a pager position to its step; a position with no matching entry, such as -1 or
             * 3, falls back to LOCK.
             */
            @JvmStatic
            fun fromPageIndex(index: Int): OobeTutorial = OobeTutorial.values().firstOrNull { it.pageIndex == index } ?: LOCK
        }
    }

    /**
     * Runs after onViewCreated, so the listener and tab indicator registered there are already on
     * the pager when the adapter is attached; the child fragment manager makes the step pages
     * children of this page.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<CustomPager>(R.id.content_pager)?.apply {
            adapter = OobeTutorialAdapter(childFragmentManager)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the media player obtained under the key "TutorialPagerPage" once the view is
        // torn down; nothing happens if newInstance returns null.
        MediaPlayerManager.newInstance("TutorialPagerPage")?.apply {
            release()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<CustomPager>(R.id.content_pager)?.apply {
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                // Only the button label follows the selection, e.g. position 2 maps to SWITCH_MODE
                // and shows general_let_us_roll_btn.
                override fun onPageSelected(position: Int) {
                    L.d(TAG, "onPageSelected(): $position")
                    val oobeTutorial = OobeTutorial.fromPageIndex(position)
                    requireView().findViewById<FlatButton>(R.id.button_main)?.apply {
                        this.setText(oobeTutorial.buttonResId)
                    }
                }
            })
        }

        requireView().findViewById<FlatButton>(R.id.button_main)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The pager is looked up on each click, so the current view is read; a null
                    // pager matches no branch and the click does nothing.
                    when (requireView().findViewById<CustomPager>(R.id.content_pager)?.currentItem) {
                        0, 1 -> {
                            requireView().findViewById<CustomPager>(R.id.content_pager)?.apply {
                                this.currentItem++
                            }
                        }
                        2 -> {
                            // Only the last step leaves the tutorial, through the action to the
                            // root destination.
                            Navigation.findNavController(v).navigateSafe(OobeTutorialPageDirections.actionOobeTutorialToRoot())
                        }
                    }
                }
            })
        }

        requireView().findViewById<TabLayout>(R.id.view_pager_indicator)?.apply {
            // This runs before onActivityCreated sets the adapter, so the tabs are filled in when
            // TabLayout sees the pager's adapter change.
            setupWithViewPager(requireView().findViewById<CustomPager>(R.id.content_pager))
        }
    }

    override fun setupTitleBar(): TitleBarInfo? {
        return TitleBarInfo(R.string.general_tutorial_title, AppTheme.LIGHT, TitleBar.HomeButton.BACK)
    }

    override fun layoutResId(): Int = R.layout.page_oobe_tutorial

    /**
     * Creates every step fragment up front in enum declaration order; getItem returns them by
     * position, cast from Page to Fragment.
     */
    private class OobeTutorialAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        private val pages = ArrayList<Page>()

        init {
            enumValues<OobeTutorial>().also {
                it.forEach {
                    val page = TutorialPagerPage.newInstance(
                        it.pageIndex,
                        it.titleResId,
                        it.descriptionResId,
                        it.fileResId,
                        it.buttonHeight)
                    pages.add(page)
                }
            }
        }

        override fun getCount(): Int = pages.size

        override fun getItem(position: Int): Fragment = pages[position] as Fragment
    }
}
