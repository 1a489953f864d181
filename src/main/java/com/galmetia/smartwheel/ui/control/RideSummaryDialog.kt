/*
 * Shows a finished ride's route on a map inside a dialog that the user cannot close by pressing
 * back or touching outside it. onViewCreated sets up the confirm button, starts the MapView and
 * asks for the map, and the map then calls onMapReady to draw markers and a line from the shared
 * RideSummary.route. The fragment's lifecycle callbacks, including onLowMemory, are passed on to
 * the MapView. setPositiveClickListener must be called before the view is created, because the
 * listener is read only once, in onViewCreated.
 */
package com.galmetia.smartwheel.ui.control

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.fragment.app.DialogFragment

import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.helper.RideSummary
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

class RideSummaryDialog: DialogFragment(), OnMapReadyCallback {
    private var gmap: GoogleMap? = null
    /**
     * Set by setPositiveClickListener; if it is still null when the view is created, the confirm
     * button gets no listener.
     */
    private var positiveClickListener: View.OnClickListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // STYLE_NO_TITLE removes the dialog's title bar, and the AppDialog theme sets the rest of
        // its look.
        setStyle(STYLE_NO_TITLE, R.style.AppDialog);
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ride_summary_dialog, container, false)
    }

    override fun onDestroyView() {
        view?.findViewById<MapView>(R.id.mapView)?.onDestroy()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The fragment's view is already released by onDestroyView at this point
        view?.findViewById<MapView>(R.id.mapView)?.onDestroy()
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        view!!.findViewById<MapView>(R.id.mapView)?.onLowMemory()
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        val route = RideSummary.route
        // The route must not be empty, because index 0 throws on an empty list; with a one-point
        // route, both markers sit on the same spot.
        val from = route[0]
        val to = route[route.size-1]
        gmap = googleMap
        googleMap?.run {
            this.uiSettings.setAllGesturesEnabled(false)
            this.addMarker(MarkerOptions().position(from).title("Start"))
            this.addMarker(MarkerOptions().position(to).title("End"))

            val options = PolylineOptions()
            options.clickable(false)
            options.width(8f)
            options.color(resources.getColor(R.color.activate_blue, null))
            options.addAll(route)
            this.addPolyline(options)

            // The bounds include every route point, so the whole track fits in view, not just the
            // start and end.
            val builder = LatLngBounds.Builder()
            for (loc in route) {
                builder.include(loc)
            }
            // The camera moves only after the map has loaded, because newLatLngBounds needs the
            // map's laid-out size; 12 is the padding in pixels around the bounds.
            this.setOnMapLoadedCallback {
                this.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 12))
            }
        }

    }

    override fun onPause() {
        view!!.findViewById<MapView>(R.id.mapView)?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        view!!.findViewById<MapView>(R.id.mapView)?.onResume()
    }

    override fun onStart() {
        super.onStart()
        view!!.findViewById<MapView>(R.id.mapView)?.onStart()
    }

    override fun onStop() {
        super.onStop()
        view!!.findViewById<MapView>(R.id.mapView)?.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Because the listener is read only here, calling setPositiveClickListener later does not
        // reach a button that already exists.
        requireView().findViewById<RelativeLayout>(R.id.button_confirm)?.run {
            this.setOnClickListener(positiveClickListener)
        }
        // This stays null on a fresh start; MapView.onCreate accepts null and then begins with no
        // restored state.
        var mapViewBundle: Bundle? = null
        savedInstanceState?.let {
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY)
        }
        val map = requireView().findViewById<MapView>(R.id.mapView)
        map?.onCreate(mapViewBundle)
        map?.getMapAsync(this)
    }

    fun setPositiveClickListener(onClick: View.OnClickListener) {
        positiveClickListener = onClick
    }

    companion object {
        const val MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey"

        fun newInstance(): RideSummaryDialog = RideSummaryDialog()
    }
}
