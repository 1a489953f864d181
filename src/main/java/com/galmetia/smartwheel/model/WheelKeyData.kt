/*
 * Gson-mapped record of a wheel's BLE name and device key plus two integer key-change fields, read
 * and written under PascalCase JSON names.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class WheelKeyData (
    @SerializedName("BLEName")
    @Expose
    var bleName: String? = "",

    @SerializedName("DeviceKey")
    @Expose
    var deviceKey: String? = "",

    @SerializedName("EcuSupportChangeKey")
    @Expose
    var ecuSupportChangeKey: Int? = 0,

    @SerializedName("ChangeKeyResult")
    @Expose
    var changeKeyResult: Int? = 0
) : JsonBase()
