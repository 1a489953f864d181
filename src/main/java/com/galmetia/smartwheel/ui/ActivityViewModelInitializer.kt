/*
 * Lazily builds a BikeState view model scoped to the fragment's host activity and subscribes the
 * fragment so each state change redraws it.
 */
package com.galmetia.smartwheel.ui

import androidx.fragment.app.Fragment
import com.airbnb.mvrx.ActivityViewModelContext
import com.airbnb.mvrx.BaseMvRxViewModel
import com.airbnb.mvrx.MvRxViewModelProvider
import com.airbnb.mvrx.MvRxView
import com.airbnb.mvrx._fragmentArgsProvider
import com.galmetia.smartwheel.data.entities.BikeState
import kotlin.reflect.KClass

class ActivityViewModelInitializer(
    private val fragment: Fragment,
    private val viewModelClass: KClass<out BaseMvRxViewModel<BikeState>>,
    private val key: () -> String
) : () -> BaseMvRxViewModel<BikeState> {

    /**
     * Call only while the fragment is attached, since requireActivity throws otherwise. The
     * fragment must also implement MvRxView, or the cast in the subscriber fails. The key is read
     * anew on each call.
     */
    override fun invoke(): BaseMvRxViewModel<BikeState> {
        return fragment
            .run { requireActivity() }
            .run {
                // Activity scope means fragments of the same activity that pass the same key get
                // the same instance.
                MvRxViewModelProvider.get(
                        viewModelClass.java,
                        BikeState::class.java,
                        ActivityViewModelContext(this, fragment._fragmentArgsProvider()),
                        key()
                )
            }
            .apply {
                // Redraw the fragment on every state change.
                subscribe(fragment) {
                    (fragment as MvRxView).postInvalidate()
                }
            }
    }
}
