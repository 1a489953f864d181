// Stand-in for the maker's heart-rate accessory library
// (com.galmetia.smartble.data.HeartRateMeasurement), which is not served: one reading of the
// heart-rate accessory, sent in the "HeartRateMeasurement" broadcast under the "HeartRate" extra.
package com.galmetia.smartble.data

import java.io.Serializable

class HeartRateMeasurement(val pulse: Int) : Serializable {
    override fun toString() = "HeartRateMeasurement(pulse=$pulse)"
}
