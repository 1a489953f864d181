/*
 * Supplies a video tutorial page to VideoTipPageBase: newInstance packs a layout id and the
 * caller's resource ids into the fragment arguments, and the overrides read them back as the
 * layout, the raw video and the strings, with a fixed 1080 by 1920 video size. Lookups return 0 or
 * null when arguments or context are absent.
 */
package com.galmetia.smartwheel.ui.control

import android.content.res.AssetFileDescriptor
import android.os.Bundle
import com.galmetia.smartwheel.R

open class TutorialPagerPage : VideoTipPageBase() {
    override fun layoutRes(): Int {
        // Without arguments, such as a page not made by newInstance, the layout id falls back to
        // 0.
        if (arguments != null) {
            return requireArguments().getInt("layout_res")
        }
        return 0
    }

    override fun fileRes(): String {
        return TAG
    }

    override fun descriptionText(index: Int): String? {
        // An id of 0 means no description, so it yields null instead of a resource lookup.
        if (index != 0 && context != null) {
            return requireContext().getString(index)
        }
        return null
    }

    override fun videoHeight(): Int {
        return VIDEO_HEIGHT
    }

    override fun videoDescriptor(index: Int): AssetFileDescriptor? {
        if (arguments != null) {
            // The index is ignored; every call opens the one raw resource stored under file_res.
            return resources.openRawResourceFd(requireArguments().getInt("file_res"))
        }
        return null
    }

    override fun videoWidth(): Int {
        return VIDEO_WIDTH
    }

    override fun titleText(index: Int): String? {
        if (context != null) {
            return requireContext().getString(index)
        }
        return null
    }

    companion object {
        const val TAG: String = "TutorialPagerPage"
        private const val VIDEO_HEIGHT = 1920
        private const val VIDEO_WIDTH = 1080

        @JvmStatic
        fun newInstance(
            pageIndex: Int,
            titleResId: Int,
            descriptionResId: Int,
            fileResId: Int,
            buttonHeight: Int = 0
        ): TutorialPagerPage {
            val tutorialPagerPage = TutorialPagerPage()
            val bundle = Bundle()
            bundle.putInt("layout_res", R.layout.view_pager_tutorial)
            bundle.putInt("page_index", pageIndex)
            bundle.putInt("title", titleResId)
            bundle.putInt("description", descriptionResId)
            bundle.putInt("file_res", fileResId)
            bundle.putInt("button_height", buttonHeight)
            tutorialPagerPage.setArguments(bundle)
            return tutorialPagerPage
        }
    }
}
