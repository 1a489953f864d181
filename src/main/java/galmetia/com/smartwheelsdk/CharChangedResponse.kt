/*
 * Groups a Bluetooth device, a GATT characteristic and raw bytes in read-only properties.
 */
package galmetia.com.smartwheelsdk

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic

class CharChangedResponse(val device: BluetoothDevice, val characteristic: BluetoothGattCharacteristic, val value: ByteArray){
}
