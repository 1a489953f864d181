/*
 * Walks the user through three pairing steps (Bluetooth, charging, QR code) in a swipeable pager
 * and drives the shared title bar and a main button from the selected step. The step to open on is
 * read from Config.isPairingStartOver in onViewCreated, stored in mStartItem and applied in
 * onActivityCreated once the adapter exists. mButtonLock stops forward taps from stacking while
 * the pager moves and is cleared when scrolling goes idle. The title bar's home button steps
 * backwards, the sub button skips pairing, and the last step moves on to QR code scanning.
 */
package com.galmetia.smartwheel.ui.oobe

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.navigation.Navigation
import androidx.viewpager.widget.ViewPager
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.enums.PairingMethod
import com.galmetia.smartwheel.helper.AnalyticManager
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.MediaPlayerManager
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.control.CustomPager
import com.galmetia.smartwheel.ui.control.FlatButton
import com.galmetia.smartwheel.ui.control.Page
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.control.TutorialPagerPage
import com.galmetia.smartwheel.ui.theme.AppTheme

class PairingIntroPage : Page() {
    companion object {
        const val TAG = "PairingIntroPage"

        fun newInstance(): PairingIntroPage = PairingIntroPage()
    }

    /**
     * mode sets the title bar's home button for each step: none on the first step and back on the
     * other two. pageIndex has to match declaration order, because both the adapter and the click
     * branches rely on it.
     */
    enum class PairingIntro(val pageIndex: Int, @StringRes val titleResId: Int, @StringRes val descriptionResId: Int, @StringRes val fileResId: Int, @StringRes val buttonResId: Int, val mode: TitleBar.HomeButton, val buttonHeight: Int = 0) {
        BLUETOOTH(0, R.string.pairing_step1_title, R.string.pairing_step1_msg, R.raw.swa_tutorial_bluetooth, R.string.general_next_btn, TitleBar.HomeButton.NONE, 76),
        CHARGING(1, R.string.pairing_step2_title, R.string.pairing_step2_msg, R.raw.swa_tutorial_charging, R.string.general_next_btn, TitleBar.HomeButton.BACK, 66),
        QRCODE(2, R.string.pairing_step3_title, R.string.pairing_step3_msg, R.raw.swa_tutorial_qrcode, R.string.pairing_wheel_btn, TitleBar.HomeButton.BACK, 60);
        companion object {
            /**
             * Unknown positions fall back to BLUETOOTH.
             */
            @JvmStatic
            fun fromPageIndex(index: Int): PairingIntro = values().firstOrNull { it.pageIndex == index } ?: BLUETOOTH
        }
    }

    // Blocks further page changes until the pager has settled.
    private var mButtonLock = false

    // Step to open on, chosen in onViewCreated and applied once the adapter is set.
    private var mStartItem = 0

    /**
     * Attaches the adapter after onViewCreated has set mStartItem, then jumps to that step; e.g.
     * with isPairingStartOver false, mStartItem is 2 and the page opens on the QR code step.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<CustomPager>(R.id.content_pager)?.apply {
            adapter = PairingIntroAdapter(childFragmentManager)
            this.setCurrentItem(mStartItem)
        }
    }

    /**
     * The TitleBar instance is shared, so each time a view is created this page sets the title,
     * hides the divider, shows the bar and registers mHomeListener; onDestroyView unregisters the
     * listener again.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        TitleBar.inst()?.apply {
            setTitle(getString(R.string.pairing_title), AppTheme.LIGHT)
            registerHomeListener(mHomeListener)
            setDividerVisibility(false)
            show()
        }
        return inflater.inflate(R.layout.page_pairing_intro, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        TitleBar.inst()?.apply {
            unregisterHomeListener(mHomeListener)
        }
        // Releases the media player obtained under the key "TutorialPagerPage".
        MediaPlayerManager.newInstance("TutorialPagerPage")?.apply {
            release()
        }
    }

    override fun onResume() {
        super.onResume()
        L.d(TAG, "onResume")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        L.d(TAG, "onViewCreated")
        AnalyticManager.sendScreen(this.requireActivity(), "pairing_tutorial")
        requireView().findViewById<CustomPager>(R.id.content_pager)?.apply {
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                    // Idle means the pager has settled on a page, so the next forward tap is
                    // allowed again.
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        mButtonLock = false
                    }
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    L.d(TAG, "onPageSelected(): $position")
                    val pairingIntro = PairingIntro.fromPageIndex(position)
                    // Updates the home button and the main button label for the new step; e.g.
                    // position 1 gives CHARGING, a back button and general_next_btn.
                    TitleBar.inst()?.apply {
                        setMode(pairingIntro.mode)
                    }
                    requireView().findViewById<FlatButton>(R.id.button_main)?.apply {
                        this.setText(pairingIntro.buttonResId)
                    }
                }
            })
            // A true isPairingStartOver opens on step 0; otherwise the page opens directly on step
            // 2, the QR code step.
            mStartItem = if (Config.isPairingStartOver) 0 else 2
        }

        // The flag is cleared right after it is read, so it affects only this one opening of the
        // page.
        Config.isPairingStartOver = false

        requireView().findViewById<FlatButton>(R.id.button_main)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    when (requireView().findViewById<CustomPager>(R.id.content_pager)?.currentItem) {
                        0 -> {
                            // The first step advances only when DialogHelper.checkLocationService
                            // returns true for the activity; otherwise the tap does nothing here.
                            if (DialogHelper.checkLocationService(mActivity)) {
                                // The lock stops a second tap made before the scroll settles from
                                // moving the pager two steps.
                                if (!mButtonLock) {
                                    mButtonLock = true
                                    requireView().findViewById<CustomPager>(R.id.content_pager)?.apply {
                                        val item = this.currentItem + 1
                                        this.setCurrentItem(item)
                                    }
                                }
                            }
                        }
                        1 -> {
                            if (!mButtonLock) {
                                mButtonLock = true
                                requireView().findViewById<CustomPager>(R.id.content_pager)?.apply {
                                    val item = this.currentItem + 1
                                    this.setCurrentItem(item)
                                }
                            }
                        }
                        2 -> {
                            // The last step leaves for QR code scanning and is not gated by
                            // mButtonLock.
                            Navigation.findNavController(v).navigateSafe(PairingIntroPageDirections.actionPairingIntroToScanQRCode())
                        }
                    }
                }
            })
        }

        requireView().findViewById<FlatButton>(R.id.button_sub)?.apply {
            setOnClickListener {
                // Skipping pairing logs a cancel with PairingMethod.NONE and sets
                // isPairingCompleted and isAgreedExperienceOptimization before going to the root
                // destination.
                AnalyticManager.logPairing(PairingMethod.NONE.value, "cancel")

                Config.isPairingCompleted = true
                Config.isAgreedExperienceOptimization = true
                Navigation.findNavController(it).navigateSafe(PairingIntroPageDirections.actionPairingIntroToRoot())
            }
        }
    }

    /**
     * Moves back one step on steps 1 and 2 and returns true. On step 0 it returns false, so this
     * listener does not consume the home click. It sets mButtonLock first, so forward taps wait
     * for the next idle scroll state.
     */
    private val mHomeListener = object : TitleBar.HomeListener {
        override fun onHomeClick(v: View?): Boolean {
            mButtonLock = true
            val currentItem = requireView().findViewById<CustomPager>(R.id.content_pager).currentItem
            if (currentItem > 0) {
                requireView().findViewById<CustomPager>(R.id.content_pager).setCurrentItem(currentItem - 1)
                return true
            }
            return false
        }
    }

    /**
     * Builds one TutorialPagerPage per PairingIntro entry up front, in declaration order; getItem
     * returns them by position, cast to Fragment.
     */
    private class PairingIntroAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        private val pages = ArrayList<Page>()

        init {
            enumValues<PairingIntro>().also {
                it.forEach {
                    val page = TutorialPagerPage.newInstance(it.pageIndex,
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
