package com.galmetia.smartwheel.ui.control.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.galmetia.smartwheel.ui.control.IPageTab

/**
 * Pages are shown in the order they were added; count and titles come straight from this list.
 * A page keeps its fragment by identity, not by position, so pages can change after the pager
 * has shown them.
 */
class PagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    private val mPage = ArrayList<IPageTab>()
    fun addPage(page: IPageTab) {
        mPage.add(page)
        notifyDataSetChanged()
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

    override fun getItemId(position: Int): Long {
        return System.identityHashCode(mPage[position]).toLong()
    }

    override fun getItemPosition(`object`: Any): Int {
        val position = mPage.indexOfFirst { it === `object` }
        return if (position < 0) POSITION_NONE else position
    }

    fun removePages() {
        mPage.clear()
        notifyDataSetChanged()
    }

    fun addPage(index: Int, page: IPageTab) {
        mPage.add(index, page)
        notifyDataSetChanged()
    }
}
