/*
 * Abstract fragment base that keeps a weak reference to its activity once the activity is created,
 * if that activity implements IMainControlHost.
 */
package com.galmetia.smartwheel.ui.control

import android.os.Bundle

import com.galmetia.smartwheel.controller.IMainControlHost

import java.lang.ref.WeakReference

/**
 * 页面
 *
 * 一个Fragment作为一个页面保持，对应视图
 */
abstract class Page : BaseFragment() {
    /**
     * Stays null when the activity is absent or is not an IMainControlHost.
     */
    private var mControlHostRef: WeakReference<IMainControlHost>? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity.let {
            if (it is IMainControlHost) {
                mControlHostRef = WeakReference<IMainControlHost>(it)
            }
        }
    }

    companion object {
        private const val TAG = "Page"

    }
}
