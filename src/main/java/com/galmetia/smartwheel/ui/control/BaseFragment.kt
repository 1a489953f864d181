package com.galmetia.smartwheel.ui.control

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Base of every page. mActivity is the hosting activity, set once the fragment is attached.
 */
abstract class BaseFragment : Fragment() {
    protected lateinit var mActivity: FragmentActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = requireActivity()
    }
}
