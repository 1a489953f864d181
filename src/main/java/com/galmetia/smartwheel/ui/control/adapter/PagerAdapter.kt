package com.galmetia.smartwheel.ui.control.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.galmetia.smartwheel.ui.control.IPageTab

/**
 * Pages are shown in the order they were added; count and titles come straight from this list.
 */
class PagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    private val mPage = ArrayList<IPageTab>()
    fun addPage(page: IPageTab) {
        mPage.add(page)
    }

    override fun getCount(): Int {
        return mPage.size
    }

    override fun getItem(position: Int): androidx.fragment.app.Fragment {
        // Every added page must also be a Fragment, or this cast throws ClassCastException.
        return mPage[position] as androidx.fragment.app.Fragment
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mPage[position].tabName
    }

    fun removePages() {
        mPage.clear()
    }

    fun addPage(index: Int, page: IPageTab) {
        mPage.add(index, page)
    }
}
