/*
 * Opens a GATT connection to one BLE device on construction and drives discovery, notification
 * setup and inbound frame assembly from the platform callbacks, reporting to bleHandler through
 * messages. A connect starts service discovery guarded by a timeout message. Discovery stores the
 * TX and RX characteristics, enables RX notifications, sets isConnected and posts
 * CMD_DEVICE_ON_CONNECTED. Notification segments are joined in buffer until the header's length is
 * reached, then checksum-checked and queued on charChangedQueue. Write completions and disconnects
 * wake threads waiting on sendNotification, and processOnDisconnect posts CMD_DO_DISCONNECT
 * followed by a delayed CMD_START_SCAN.
 */
package galmetia.com.smartwheelsdk

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Message
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

// Device class
class EeyoDevice(context: Context,
                 val device: BluetoothDevice,
                 private val bleHandler: EeyoBleThread.EeyoBleThreadHandler,
                 private val commandCallback: EeyoCommandCallback) {
    /**
     * Held weakly, so this object does not keep the Context alive; the reference is read only
     * once, in init.
     */
    private val contextReference: WeakReference<Context> = WeakReference(context)
    /**
     * Falls back to an empty string when the platform reports no name.
     */
    val name: String = device.name ?: ""
    val mac: String = device.address
    /**
     * Bytes of the frame being reassembled from notification segments. Empty means no frame is in
     * progress, and a new frame is accepted only from a segment whose first byte is 0x90.
     */
    private var buffer: ByteArray = byteArrayOf()
    /**
     * Set true in onServicesDiscovered after notifications are requested, and set false first
     * thing in processOnDisconnect.
     */
    var isConnected: Boolean = false
    /**
     * Assigned in init from connectGatt; internalWriteDescriptorWorkaround writes through this
     * property rather than through the callback's gatt argument.
     */
    lateinit var gatt: BluetoothGatt
    /**
     * Both characteristics are assigned only in onServicesDiscovered on success, so reading them
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var characteristicTX: BluetoothGattCharacteristic
    lateinit var characteristicRX: BluetoothGattCharacteristic
    /**
     * Monitor paired with isNotificationSent: onCharacteristicWrite sets the flag and notifies
     * under it, while processOnDisconnect notifies without touching the flag.
     */
    val sendNotification: java.lang.Object = java.lang.Object()
    var isNotificationSent: Boolean = false
    /**
     * Total frame length taken from the first segment's header, counting every byte including the
     * header and the checksum; 0 while no frame is in progress.
     */
    private var btLength: Int = 0

    companion object {
        const val TAG : String = "EeyoDevice"
        val TRANSFER_SERVICE_UUID: UUID = UUID.fromString("FFFF0001-FFFF-FFFF-0996-A6A5A4A3A2A1")
        val TRANSFER_CHARACTERISTIC_TX_UUID: UUID = UUID.fromString("FFFF0002-FFFF-FFFF-0996-A6A5A4A3A2A1")
        val TRANSFER_CHARACTERISTIC_RX_UUID: UUID = UUID.fromString("FFFF0003-FFFF-FFFF-0996-A6A5A4A3A2A1")
        /**
         * Standard Client Characteristic Configuration descriptor, written with
         * ENABLE_NOTIFICATION_VALUE so the remote device sends RX notifications.
         */
        val CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Declared above init because Kotlin runs property initializers and init blocks in textual
     * order, so callback is already built when connectGatt receives it.
     */
    val callback = object : BluetoothGattCallback() {

        // Acts on success, on the four listed error statuses, and on an unknown status only when
        // newState is STATE_DISCONNECTED; an unknown status with any other state is only logged.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if(status == BluetoothGatt.GATT_SUCCESS) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        EeyoLog.d(TAG, "onConnectionStateChange: gatt=${gatt.hashCode()},status=${status}(success), newState=${newState}(connected),this=${this@EeyoDevice.hashCode()}")
                        // Results arrive in onServicesDiscovered, which also cancels the timeout
                        // message posted below.
                        gatt.discoverServices()

                        var msg = Message()
                        msg.what = EeyoBleThread.CMD_DISCOVER_SERVICE_TIMEOUT
                        msg.obj = gatt.device
                        // CMD_DISCOVER_SERVICE_TIMEOUT carrying the device is posted 3 s after discovery starts.
                        // onServicesDiscovered removes it, so it is delivered only if discovery
                        // has not reported by then.
                        bleHandler.sendMessageDelayed(msg,3000)
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        EeyoLog.d(TAG, "onConnectionStateChange: gatt=${gatt.hashCode()},status=${status}(success), newState=${newState}(disconnected),this=${this@EeyoDevice.hashCode()}")
                        processOnDisconnect(status, newState)
                    }
                    BluetoothProfile.STATE_DISCONNECTING -> {
                        EeyoLog.d(TAG, "onConnectionStateChange: gatt=${gatt.hashCode()},status=${status}(success), newState=${newState}(disconnecting),this=${this@EeyoDevice.hashCode()}")
                    }
                    else -> {
                        EeyoLog.d(TAG, "onConnectionStateChange: gatt=${gatt.hashCode()},status=${status}(success), newState=${newState},this=${this@EeyoDevice.hashCode()}")
                    }
                }
            }else if(status == 8 ||
                status == 133 ||
                status == 22 ||
                status == 19) {
                // These statuses count as a lost link whatever newState reports.
                EeyoLog.d(TAG, "onConnectionStateChange: gatt=${gatt.hashCode()},status=${status}(timeout8, err133, termin_localhost22, termin_peruser19), newState=${newState}, this=${this@EeyoDevice.hashCode()}")
                processOnDisconnect(status, newState)
            }else{
                EeyoLog.w(TAG, "onConnectionStateChange: gatt=${gatt.hashCode()},status=${status}(unknown), newState=${newState}, this=${this@EeyoDevice.hashCode()}")
                // Connect fail
                if(newState == BluetoothProfile.STATE_DISCONNECTED){
                    processOnDisconnect(status, newState)
                }
            }

        }

        // Clears isConnected and drops queued CMD_SEND_BLE messages before waking waiters, so by
        // the time a waiting thread runs again the flag already reads false. Any exception is
        // logged and not rethrown, which also skips the messages not yet posted.
        private fun processOnDisconnect(status: Int, newState: Int) {
            try {

                isConnected = false

                bleHandler.removeMessages(EeyoBleThread.CMD_SEND_BLE)

                /*
                 * wake up threads waiting on sendNotification
                 */
                synchronized(sendNotification) {
                    // isNotificationSent is left as it is, so a wake-up from here does not report
                    // a completed write.
                    sendNotification.notifyAll()
                }

                var msg = Message()
                msg.what = EeyoBleThread.CMD_DO_DISCONNECT
                msg.obj = device
                // Posted immediately, so it is handled ahead of the delayed scan message below.
                bleHandler.sendMessage(msg)

                // CMD_START_SCAN follows 1 s after the disconnect message.
                bleHandler.sendEmptyMessageDelayed(EeyoBleThread.CMD_START_SCAN, 1000)
            } catch (e: Exception) {
                EeyoLog.e(TAG, "processOnDisconnect:" + e + "," + EeyoLog.getStackTrace(e))
            }
        }

        // A segment starting with 0x90 while buffer is empty opens a frame whose bytes 2..5 give
        // its total length; later segments are appended until buffer.size equals btLength.
        // Example: a 20-byte first segment with length bytes 30 00 00 00 sets btLength to 48, a
        // 20-byte continuation brings buffer to 40, and an 8-byte one to 48, which triggers the
        // checksum test. Any exception, such as a first segment shorter than 6 bytes, is logged
        // and the segment is lost.
        public override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            try {
                val eeyoLength = 6
                val new_buf_len: Int
                var appended_buf: ByteArray
                var calculatedCRC: Byte
                // Works on a copy, so the bytes stored in buffer do not share the characteristic's
                // value array.
                var new_buf = ByteArray(characteristic.value.size)
                characteristic.value.copyInto(new_buf)
                if (new_buf[0] == 0x90.toByte()) {
                    if (buffer.isEmpty()) {  //frame up received first segement
                        new_buf_len =
                            getLittleEndInt(byteArrayOf(new_buf[2], new_buf[3], new_buf[4], new_buf[5]))
                        // Only totals from 1 to 512 pass; a header decoding to a negative Int, as
                        // when the top bit of byte 5 is set, is rejected here too.
                        if (new_buf_len <= 0 || new_buf_len > 512 ) {
                            EeyoLog.e(TAG, "onCharacteristicChanged skip len is wrong, new_buf_len=$new_buf_len")
                            /*
                            skip when first segement byte[0] == 0x90 but len is error
                             */
                            return
                        }
                        appended_buf = appendBuffer(buffer, new_buf)
                        buffer = appended_buf
                        btLength = new_buf_len
                    } else {
                        // A segment longer than 6 bytes holds a full header, so a 0x90 segment
                        // arriving mid-frame is checked for being a short frame of its own.
                        if ((new_buf.size > eeyoLength)) {
                            new_buf_len =
                                getLittleEndInt(byteArrayOf(new_buf[2], new_buf[3], new_buf[4], new_buf[5]))
                            // Taken as a fresh frame only when its header length equals its own
                            // size and is under 20, e.g. a 10-byte segment whose length bytes read
                            // 10; the partial frame is discarded and this segment replaces it.
                            // Otherwise the 0x90 counts as ordinary data and the segment is
                            // appended.
                            if (new_buf_len == new_buf.size && new_buf_len < 20)
                            {
                                EeyoLog.e(TAG, "onCharacteristicChanged: skip cmd_len=$btLength,${EeyoLog.getStringData(buffer)}")
                                buffer = byteArrayOf() // the frame failed its check, so it is dropped
                                btLength = 0
                                appended_buf = appendBuffer(buffer, new_buf)
                                buffer = appended_buf
                                btLength = new_buf_len
                            } else {
                                appended_buf = appendBuffer(buffer, new_buf)
                                buffer = appended_buf
                            }
                        } else {
                            appended_buf = appendBuffer(buffer, new_buf)
                            buffer = appended_buf
                        }
                    }
                } else {
                    // A segment not starting with 0x90 cannot open a frame, so it is dropped when
                    // no frame is in progress.
                    if (buffer.isEmpty()) { //Frame up received first segement but is not 0x90
                        EeyoLog.e(
                            TAG,
                            "onCharacteristicChanged not first tag skip ,${EeyoLog.getStringData(new_buf)}"
                        )
                        return
                    } else {
                        appended_buf = appendBuffer(buffer, new_buf)
                        buffer = appended_buf
                    } //frame up received second segement
                }


                if (btLength == buffer.size) {
                    // The final byte must equal EeyoCommandUtility.calculateChecksum(buffer, 0,
                    // buffer.size - 1); on a mismatch the whole frame is discarded, and reassembly
                    // waits for a new 0x90 segment.
                    calculatedCRC = EeyoCommandUtility.calculateChecksum(buffer, 0, buffer.size - 1)
                    if (buffer.get(buffer.size - 1) == calculatedCRC) {
                        val commandNumber = if (buffer.size >= 19 && ( buffer.get(1) == 0xA5.toByte() ) ) {
                            buffer.get(2)
                        } else {
                            -1
                        }
                        // The queued array is never changed afterwards, because appendBuffer
                        // always allocates a new array and buffer is reassigned rather than
                        // cleared in place.
                        bleHandler.charChangedQueue.offer(CharChangedResponse(device, characteristic, buffer))
                        buffer = byteArrayOf()
                        btLength = 0

                        //notify continue
                        bleHandler.sendEmptyMessage(EeyoBleThread.CMD_CHARACTERISTIC_CHANGED)
                    } else {
                        EeyoLog.e(
                            TAG,
                            "onCharacteristicChanged: crc=${calculatedCRC.toInt()} != ${buffer.get(buffer.size - 1).toInt()} drop buf:${buffer.size}"
                        )
                        buffer = byteArrayOf() // the frame failed its check, so it is dropped
                        btLength = 0
                    }
                } else {
                    EeyoLog.d(TAG, "onCharacteristicChanged: len=${btLength} != ${buffer.size} append buf:${buffer.size}")
                    // A segment that carries buffer past the header's length, e.g. 60 bytes
                    // against a btLength of 48, discards the whole frame rather than trimming it.
                    if(btLength < buffer.size)
                    {
                        EeyoLog.e(TAG, "onCharacteristicChanged: skip cmd_len=$btLength <  appended_buf=${EeyoLog.getStringData(buffer)}")
                        buffer = byteArrayOf() // the frame failed its check, so it is dropped
                        btLength = 0
                    }
                }
            } catch (e: Exception) {
                EeyoLog.e(TAG, "onCharacteristicChanged" + e + "," + EeyoLog.getStackTrace(e))
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            EeyoLog.d(TAG,"onCharacteristicRead: gatt=${gatt.hashCode()},${characteristic},${status},${EeyoLog.getStringData(characteristic.value)},this=${this@EeyoDevice.hashCode()}")
        }

        // Sets the flag under the monitor whatever status reports. The flag is set only here and
        // is not cleared anywhere in this class.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
             synchronized(sendNotification) {
               isNotificationSent = true
               sendNotification.notifyAll()
             }
        }

        override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            EeyoLog.d(TAG,"onDescriptorRead: gatt=${gatt.hashCode()},${descriptor},${status},this=${this@EeyoDevice.hashCode()}")
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            EeyoLog.d(TAG,"onDescriptorWrite: gatt=${gatt.hashCode()},${descriptor},${status},this=${this@EeyoDevice.hashCode()}")
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            EeyoLog.d(TAG,"onMtuChanged: gatt=${gatt.hashCode()},${mtu},${status},this=${this@EeyoDevice.hashCode()}")
        }

        override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
            EeyoLog.d(TAG,"onPhyRead: gatt=${gatt.hashCode()},${txPhy},${rxPhy},${status},this=${this@EeyoDevice.hashCode()}")
        }

        override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
            EeyoLog.d(TAG,"onPhyUpdate: gatt=${gatt.hashCode()},${txPhy},${rxPhy},${status},this=${this@EeyoDevice.hashCode()}")
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            EeyoLog.d(TAG,"onReadRemoteRssi: gatt=${gatt.hashCode()},${rssi},${status},this=${this@EeyoDevice.hashCode()}")
        }

        override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) {
            EeyoLog.d(TAG,"onDescriptorWrite: gatt=${gatt.hashCode()},${status},this=${this@EeyoDevice.hashCode()}")
        }

        // Status 129 is handled as a disconnect and GATT_SUCCESS proceeds. Any other status
        // returns with isConnected still false and no message posted, and the device is declared
        // connected only when the transfer service is found.
        public override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            EeyoLog.d(TAG, "onServicesDiscovered: gatt=${gatt.hashCode()}, status=$status, callback=${commandCallback.hashCode()},this=${this@EeyoDevice.hashCode()}")

            // Any report, success or failure, cancels the pending CMD_DISCOVER_SERVICE_TIMEOUT message.
            bleHandler.removeMessages(EeyoBleThread.CMD_DISCOVER_SERVICE_TIMEOUT)

            val gotService : BluetoothGattService?
            gotService = gatt.getService(TRANSFER_SERVICE_UUID)
            when(status)
            {
                129 -> {
                    EeyoLog.e(TAG, "onServicesDiscovered: Service discovery failed (129)")
                    processOnDisconnect(status, 2)
                    return
                }
                BluetoothGatt.GATT_SUCCESS -> {

                }
                else -> {
                    EeyoLog.e(TAG, "onServicesDiscovered: skip(status fail)")
                    return
                }
            }

            gotService?.run {
                characteristicTX  = gotService.getCharacteristic(TRANSFER_CHARACTERISTIC_TX_UUID)
                characteristicRX  = gotService.getCharacteristic(TRANSFER_CHARACTERISTIC_RX_UUID)

                // The descriptor may be absent, in which case only the local notification setting
                // below is made.
                var descriptorPHYSICS = characteristicRX.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID)
                // setCharacteristicNotification only enables local delivery of RX notifications,
                // while the descriptor write below asks the remote device to send them; a failure
                // of either is logged and does not stop the connect.
                var keysChain = gatt.setCharacteristicNotification( characteristicRX, true )

                if(!keysChain) {
                    val errMsg = String.format("ERROR: setCharacteristicNotification failed for descriptor: %s", descriptorPHYSICS?.uuid)
                    EeyoLog.e(TAG, errMsg)
                }

                descriptorPHYSICS?.apply {
                    value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    keysChain = internalWriteDescriptorWorkaround(this)

                    if(!keysChain) {
                        val errMsg = String.format("ERROR: writeDescriptor failed for descriptor: %s", uuid)
                        EeyoLog.e(TAG, errMsg)
                    }
                }

                // Set once the descriptor write has been issued, not when onDescriptorWrite
                // reports it, so the device counts as connected before notifications are known to
                // be active.
                isConnected = true
                var msg = Message()
                msg.what = EeyoBleThread.CMD_DEVICE_ON_CONNECTED
                msg.obj = device
                bleHandler.sendMessage(msg)

                // Reports state code 2001 for this device to commandCallback.
                EeyoCommandUtility.notifyBLEState(2001, commandCallback, device)
                EeyoLog.d(
                    TAG, "onServicesDiscovered: gotService=${gotService.hashCode()}, tx=${characteristicTX.hashCode()}, rx=${characteristicRX.hashCode()}")
            } ?: let {
                EeyoLog.e(TAG, "onServicesDiscovered: skip(service is null)")
                return
            }
        }

        // Switches the parent characteristic to WRITE_TYPE_DEFAULT for the duration of
        // writeDescriptor, then restores its previous write type whatever writeDescriptor
        // returned. The returned Boolean only tells whether the write was started.
        private fun internalWriteDescriptorWorkaround(descriptor: BluetoothGattDescriptor): Boolean {
            val characteristic = descriptor.characteristic
            val writeType = characteristic.writeType
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

            val result = gatt.writeDescriptor(descriptor)
            characteristic.writeType = writeType

            return result
        }

        // Always returns a new array of the combined length and leaves both inputs unchanged; e.g.
        // 40 buffered bytes plus an 8-byte segment give a fresh 48-byte array.
        private fun appendBuffer(buf: ByteArray, new_buf: ByteArray): ByteArray {
            val buffer1 = buf
            val tmp = ByteArray(buffer1.size + new_buf.size)
            System.arraycopy(buffer1, 0, tmp, 0, buffer1.size)
            System.arraycopy(new_buf, 0, tmp, buffer1.size, new_buf.size)
            return tmp
        }

        // Reads the first four bytes least significant first, so {0x30, 0x00, 0x00, 0x00} gives 48
        // and {0x00, 0x02, 0x00, 0x00} gives 512.
        private fun getLittleEndInt(tmp: ByteArray): Int {
            val buffer = ByteBuffer.wrap(tmp)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            return buffer.int
        }
    }

    /**
     * autoConnect is false, so this is a direct connection attempt. On API 23 and later the
     * TRANSPORT_LE overload keeps dual-mode devices on LE, while older versions lack that
     * parameter; all results arrive through callback.
     */
    init {
        gatt = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            device.connectGatt(contextReference.get(), false, callback,
                BluetoothDevice.TRANSPORT_LE)
        } else {
            device.connectGatt(contextReference.get(), false, callback)
        }
    }
}
