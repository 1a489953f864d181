// Stand-in for the maker's heart-rate accessory library (com.galmetia.smartble.BluetoothPeripheral),
// which is not served: the accessory the scan found, as the settings page shows it.
package com.galmetia.smartble

class BluetoothPeripheral(
    val name: String,
    val address: String,
    var state: Int,
    val type: Int
)
