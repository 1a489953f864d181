/*
 * Hosts a swipeable pager of tutorial pages, one per Tutorial entry, with a tab indicator linked
 * to the pager. When a page is selected, swiping is turned off. A main-thread coroutine then polls
 * until the neighbouring pages report that they are available, and turns swiping back on. The
 * listener and tabs are wired in onViewCreated, the adapter is attached in onActivityCreated, and
 * pending coroutines are cancelled with the view.
 */
package com.galmetia.smartwheel.ui.help

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.helper.MediaPlayerManager
import com.galmetia.smartwheel.ui.TitleBarPage
import com.galmetia.smartwheel.ui.control.CustomPager
import com.galmetia.smartwheel.ui.control.Page
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.control.TutorialPagerPage
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.google.android.material.tabs.TabLayout
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TutorialPage : TitleBarPage(), CoroutineScope {

    /**
     * SupervisorJob keeps one failed polling coroutine from cancelling the whole scope. Here only
     * its children are cancelled, so later page selections can still launch new ones.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main + SupervisorJob()

    private lateinit var adapter: TutorialPage.TutorialAdapter


    override fun setupTitleBar(): TitleBarInfo? =
            TitleBarInfo(
                    R.string.general_tutorial_title,
                    AppTheme.LIGHT,
                    TitleBar.HomeButton.BACK,
                    false
            )

    override fun layoutResId(): Int = R.layout.page_tutorial

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Built on the child fragment manager, so the tutorial fragments belong to this page
        // rather than to the activity.
        adapter = TutorialAdapter(this.childFragmentManager)
        view?.findViewById<CustomPager>(R.id.content_pager)?.apply {
            adapter = this@TutorialPage.adapter
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops any polling coroutine still waiting, so it cannot touch the pager after the view
        // is gone; the scope itself stays usable.
        coroutineContext.cancelChildren()
        MediaPlayerManager.newInstance("TutorialPagerPage")?.release()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view?.findViewById<CustomPager>(R.id.content_pager)?.apply {
            this.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    this@TutorialPage.view?.findViewById<CustomPager>(R.id.content_pager)?.apply {
                        // Swiping stays off while the new page's neighbours are not ready, so the
                        // user cannot move onto a page that is not available.
                        this.setPagingEnabled(false)
                    }
                    launch {
                        // Polls at most 25 times with 200 ms waits, about 5 seconds in total.
                        // return@repeat only ends the current iteration and skips its delay, so
                        // once the neighbours are ready the remaining checks finish at once.
                        // Paging is re-enabled either way, even if the neighbours never become
                        // ready.
                        repeat(25) {
                            if (this@TutorialPage.adapter.isNearbyAvailable(position))
                                return@repeat
                            delay(200)
                        }
                        this@TutorialPage.view?.findViewById<CustomPager>(R.id.content_pager)?.apply {
                            this.setPagingEnabled(true)
                        }
                    }
                }
            })
        }


        this.view?.findViewById<TabLayout>(R.id.view_pager_indicator)?.apply {
            // Links the tab indicator to the same pager, so the tabs follow the pages.
            this.setupWithViewPager(this@TutorialPage.view?.findViewById<CustomPager>(R.id.content_pager))
        }
    }

    private class TutorialAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return pages[position] as Fragment
        }

        override fun getCount(): Int = pages.size

        fun isNearbyAvailable(position: Int): Boolean {
            // Only neighbours that exist are checked. The first page has no previous page and the
            // last has no next one; for example, with 5 pages, position 4 checks only position 3.
            if (position + 1 < this.count) {
                val next = getItem(position + 1) as TutorialPagerPage
                if (!next.isAvailable) return false
            }
            if (position > 0) {
                val prev = getItem(position - 1) as TutorialPagerPage
                if (!prev.isAvailable) return false
            }
            return true
        }

        private val pages: ArrayList<Page>

        init {
            pages = ArrayList()
            // Adds one page per enum entry in declaration order, so each pager position follows
            // the order of Tutorial values.
            for (tutorial in Tutorial.values()) {
                pages.add(
                        TutorialPagerPage.newInstance(
                                pageIndex = tutorial.pageIndex,
                                titleResId = tutorial.titleResId,
                                descriptionResId = tutorial.descriptionResId,
                                fileResId = tutorial.fileResId
                        )
                )
            }
        }
    }

    /**
     * pageIndex runs from 0 to 4 in declaration order, matching each entry's position in the
     * pager.
     */
    enum class Tutorial(val pageIndex: Int, @StringRes val titleResId: Int, @StringRes val descriptionResId: Int, @StringRes val fileResId: Int) {
        BLUETOOTH(0, R.string.tutorial_page1_title, R.string.tutorial_page1_msg, R.raw.swa_tutorial_bluetooth),
        LOCK(1, R.string.tutorial_page2_title, R.string.tutorial_page2_msg, R.raw.swa_tutorial_lock),
        MENU(2, R.string.tutorial_page3_title, R.string.tutorial_page3_msg, R.raw.swa_tutorial_open_menu),
        SWITCH_MODE(3, R.string.tutorial_page4_title, R.string.tutorial_page4_msg, R.raw.swa_tutorial_mode_change),
        CHARGING(4, R.string.tutorial_page5_title, R.string.tutorial_page5_msg, R.raw.swa_tutorial_charging)
    }

    companion object {
        const val TAG = "TutorialPage"
        fun newInstance() = TutorialPage()
    }
}
