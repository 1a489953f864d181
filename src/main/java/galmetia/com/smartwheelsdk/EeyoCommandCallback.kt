/*
 * Abstract listener for connection, scan, command and data events. Every handler except the two
 * scan hooks takes a nullable device and returns a Boolean, and RES_OK and RES_FAIL name the
 * values 0 and 1.
 */
package galmetia.com.smartwheelsdk

import android.bluetooth.BluetoothDevice

abstract class EeyoCommandCallback : Object() {

    companion object {
        const val RES_OK = 0;
        const val RES_FAIL = 1;
    }

    abstract fun onGetEeyoDataArray(device: BluetoothDevice?, command:Int, result:IntArray?):Boolean;

    abstract fun onGetErrorCode(device: BluetoothDevice?, data: ByteArray?):Boolean;

    abstract fun onConnect(device: BluetoothDevice?):Boolean;

    abstract fun onDisconnect(device: BluetoothDevice?):Boolean;

    abstract fun onEeyoCommand(device: BluetoothDevice?, command:Int, result:Int, data: ByteArray?, data2: ByteArray?):Boolean;
    abstract fun onSetEeyoDataValue(device: BluetoothDevice?, command:Int,  result:Int):Boolean;

    abstract fun onScanStart()
    abstract fun onScanStop()
}
