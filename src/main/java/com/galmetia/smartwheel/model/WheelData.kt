/*
 * Describes a paired wheel (GUID, BLE name, timestamps and diameter) for Gson serialization.
 * Equality and hashing use only GUID, name and diameter, and toString prints those same three. So
 * two records that differ only in createdTime or updatedTime are equal.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class WheelData(
    @SerializedName("wheelGUID")
    @Expose
    val wheelGUID: String = "",

    @SerializedName("wheelBLEName")
    @Expose
    var wheelBLEName: String = "",

    @SerializedName("createdTime")
    @Expose
    val createdTime: Long = 0,

    @SerializedName("updatedTime")
    @Expose
    val updatedTime: Long = 0,

    @SerializedName("wheelDiameter")
    @Expose
    val wheelDiameter: Int = DIAMETER

) : JsonBase() {
    companion object {
        const val TAG = "WheelData"
        const val DIAMETER = 28     // default wheel diameter
        const val WHEEL_CIRCUMFERENCE = 2.136
    }

    /**
     * Timestamps are left out here to match hashCode, which keeps equal objects hashing alike.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is WheelData) {
            wheelGUID.equals(other.wheelGUID) &&
                    wheelBLEName.equals(other.wheelBLEName) &&
                    wheelDiameter.equals(other.wheelDiameter)
        } else false
    }

    override fun hashCode(): Int {
        var result = wheelGUID.hashCode()
        result = 31 * result + wheelBLEName.hashCode()
        // wheelDiameter is added as its raw Int, which is what Int.hashCode returns.
        result = 31 * result + wheelDiameter
        return result
    }

    /**
     * A stored diameter of 0 counts as unset. For example, wheelDiameter 0 returns 28, while 26
     * returns 26.
     */
    fun getRealWheelDiameter(): Int = if (wheelDiameter == 0) DIAMETER else wheelDiameter

    override fun toString(): String {
        return "GUID: $wheelGUID, name: $wheelBLEName, diameter: $wheelDiameter"
    }
}
