/*
 * Binds to SwxService and relays commands to it as Messenger messages, while reading some state
 * directly through the AIDL interface. bind starts the connection, which completes asynchronously.
 * onServiceConnected then caches the interface and its Messenger and registers swxBinderThread's
 * receiver. That receiver is set as replyTo on every outgoing message, so replies come back to it.
 * Service commands carry their id as the message what, optionally with byte data or arg1/arg2.
 * Wheel commands use the 4099 wrapper with an id and an optional byte or int array. Each send
 * catches its own failure and only logs it, so callers never see an error.
 */
package com.galmetia.smartwheel.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

import com.galmetia.smartwheel.log.L

import galmetia.com.smartwheelsdk.EeyoLog

object SwxServBinder {
    private const val TAG = "SwxServBinder"
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected; while null, isBound and
     * the query methods fall back to false or null.
     */
    private var swxIBinder: ISwxAidlInterface? = null
    /**
     * Taken from the AIDL interface; every command path dereferences it with !!, so a null value
     * becomes an exception that the sender catches and logs.
     */
    private var serviceMessenger: Messenger? = null
    /**
     * Created when this object is first accessed; its msgReceiver is the replyTo of every outgoing
     * message and the holder of registered callbacks.
     */
    private val swxBinderThread = SwxServBinderThread("SwxBinderThread")

    private val mConnection = object : ServiceConnection{
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            try {
                EeyoLog.d(TAG, "onServiceConnected+" + name + "," + swxBinderThread.hashCode())
                swxIBinder = ISwxAidlInterface.Stub.asInterface(service)
                // An exception here is logged by the catch below and leaves any field already
                // assigned in place.
                serviceMessenger = swxIBinder?.serviceMessenger
                // register this client with the service
                sendToService(serviceMessenger, swxBinderThread.msgReceiver, Message.obtain(null, 4096))
                EeyoLog.d(TAG, "onServiceDisconnected-" + name + "," + swxBinderThread.hashCode() + "," + swxIBinder?.hashCode() + "," + serviceMessenger?.hashCode())
            } catch (e: Exception) {
                EeyoLog.e(TAG, "onServiceConnected:" + e + "," + EeyoLog.getStackTrace(e))
            }
        }

        // After this, every send fails on serviceMessenger!! and is only logged, and isBound()
        // returns false.
        override fun onServiceDisconnected(name: ComponentName) {
            try {
                EeyoLog.d(TAG, "onServiceDisconnected:" + name + "," + swxBinderThread.hashCode() + "," + swxIBinder?.hashCode() + "," + serviceMessenger?.hashCode())
                swxIBinder = null
                serviceMessenger = null
            } catch (e: Exception) {
            }
        }
    }

    fun bind(context: Context) {
        try {
            // Logs the boolean result of bindService; commands issued before onServiceConnected
            // runs find a null messenger and are dropped with a log.
            EeyoLog.w(TAG, "bind server " + context.bindService(Intent(context, SwxService::class.java), mConnection, Context.BIND_IMPORTANT or Context.BIND_AUTO_CREATE))
        } catch (e: Exception) {
            EeyoLog.w(TAG, "bind fail. " + e + "," + EeyoLog.getStackTrace(e))
        }
    }

    /**
     * Unlike the other senders, checks for nulls up front and catches only RemoteException; it
     * uses the messenger passed in rather than the field.
     */
    private fun sendToService(serviceMessenger: Messenger?, receiver: Messenger?, msg: Message?) {
        try {
            if (msg == null || serviceMessenger == null) {
                EeyoLog.w(TAG, "sendToService:skip (msg/serviceMsger is null)" + msg + "," + serviceMessenger)
                return
            }
            msg.replyTo = receiver
            serviceMessenger.send(msg)
        } catch (e: RemoteException) {
            EeyoLog.w(TAG, "sendToService:" + e + "," + EeyoLog.getStackTrace(e))
        }

    }

    fun doStartScan() {
        sendServiceCommand(4102)
    }

    fun doFota() {
        try {
            sendServiceCommand(4103)
        } catch (e: Exception) {
            EeyoLog.e(TAG, "doFota:" + e + "," + EeyoLog.getStackTrace(e))
        }
    }

    fun stopFota() {
        try {
            sendServiceCommand(4104)
        } catch (e: Exception) {
            EeyoLog.e(TAG, "doFota:" + e + "," + EeyoLog.getStackTrace(e))
        }
    }

    /**
     * startIndex travels as arg1 with arg2 at 0; the overload below leaves arg1 at 0 as well, so
     * it matches a start of 0.
     */
    fun doQueryErrorCode(startIndex:Int) {
        try {
            sendServiceCommand(4111,startIndex)
        } catch (e: Exception) {
            EeyoLog.e(TAG, "doGetFullLog:" + e + "," + EeyoLog.getStackTrace(e))
        }
    }

    fun doQueryErrorCode() {
        try {
            sendServiceCommand(4111)
        } catch (e: Exception) {
            EeyoLog.e(TAG, "doGetFullLog:" + e + "," + EeyoLog.getStackTrace(e))
        }
    }

    fun stopQueryErrorCode() {
        try {
            sendServiceCommand(4112)
        } catch (e: Exception) {
            EeyoLog.e(TAG, "doGetFullLog:" + e + "," + EeyoLog.getStackTrace(e))
        }
    }

    /**
     * Returns true whether or not the message was delivered, as doMLGet0 and doMLGet1 do.
     */
    fun doToPairMode(): Boolean {
        try {
            sendServiceCommand(4108)
        } catch (e: Exception) {
            EeyoLog.e(TAG, "xxx:" + e + "," + EeyoLog.getStackTrace(e))
        }

        return true
    }

    fun doExchangeKey() {
        try {
            val msg = Message.obtain(null, 4100)
            msg.replyTo = swxBinderThread.msgReceiver
            serviceMessenger!!.send(msg)
        } catch (e: Exception) {
            EeyoLog.w(TAG, "sendCommand:" + e + "," + EeyoLog.getStackTrace(e))
        }

    }

    fun doCertificate() {
        sendSwxCommand(1005)
    }

    fun doDisconnect() {
        sendServiceCommand(4101)
    }

    fun doWheelOn() {
        L.d(TAG, "doWheelOn ++++++++++")
        sendSwxCommand(1002)
    }

    fun doWheelOff() {
        L.d(TAG, "doWheelOff ----------")
        sendSwxCommand(1001)
    }

    fun setTempKey(bk: SwxServBinderCallBack?, data: ByteArray?) {
        // The callback is registered before the command goes out, so it is in place before any
        // reply can come back.
        if (bk != null) {
            registerBinderCallBack(bk)
        }
        sendSwxCommand(1803, data)
    }

    fun doSetUserId(userId: String) {
        val chars = userId.toCharArray()
        // Uses exactly the first four characters as their code values, for example "abcd" gives
        // [97, 98, 99, 100]; extra characters are ignored, and a shorter string throws
        // ArrayIndexOutOfBoundsException uncaught.
        val data = intArrayOf(chars[0].toInt(), chars[1].toInt(), chars[2].toInt(), chars[3].toInt())
        sendSwxCommand(17017, data)
    }

    fun doSystemReboot() {
        sendSwxCommand(666)
    }

    fun doLockerDisable(disable: Int) {
        val data = IntArray(1)
        data[0] = disable
        sendSwxCommand(17016, data)
    }

    fun doMLGet0(): Boolean {
        try {
            sendServiceCommand(4109)
        } catch (e: Exception) {
            EeyoLog.e(TAG, "doMLGet0:" + e + "," + EeyoLog.getStackTrace(e))
        }

        return true
    }

    fun doMLGet1(): Boolean {
        try {
            sendServiceCommand(4110)
        } catch (e: Exception) {
            EeyoLog.e(TAG, "doMLGet1:" + e + "," + EeyoLog.getStackTrace(e))
        }

        return true
    }

    fun doDataTransferML0(data: ByteArray?) {
        sendServiceCommand(4105, data)
    }

    fun doResetRidingHistory() {
        val data = IntArray(1)
        // The single element stays at its default of 0.
        sendSwxCommand(14511, data)
    }

    fun doSetPwmFrequency(frequency: Int) {
        val data = IntArray(1)
        data[0] = frequency
        sendSwxCommand(14512, data)
    }

    fun doSetMotorMode(mode: Int) {
        val data = IntArray(1)
        data[0] = mode
        sendSwxCommand(14501, data)
    }

    fun doSetAssistLevel(level: Int) {
        // Regen is fixed at 0, so level 3 goes out as int_data [3, 0] under id 14509.
        doSetNewAssistRegen(level, 0)
    }

    fun doStartPackInfo() {
        val data = IntArray(1)
        data[0] = 1
        // Start and stop share id 14507 and differ only in the value, 1 or 0.
        sendSwxCommand(14507, data)
    }

    fun doStopPackInfo() {
        val data = IntArray(1)
        data[0] = 0
        sendSwxCommand(14507, data)
    }

    fun setAutoLockTimer(seconds: Int) {
        L.d(TAG, "setAutoLockTimer = $seconds")
        val data = IntArray(1)
        data[0] = seconds
        sendSwxCommand(17004, data)
    }

    fun doSetSpeedLimit(limit: Int) {
        val data = IntArray(1)
        data[0] = limit
        sendSwxCommand(14510, data)
    }

    fun doSetNewAssistRegen(assistLevel: Int, regenLevel: Int) {
        val data = IntArray(2)
        data[0] = assistLevel
        data[1] = regenLevel
        sendSwxCommand(14509, data)
    }

    fun getBatteryLevel(bk: SwxServBinderCallBack?) {
        try {
            if (bk != null) {
                registerBinderCallBack(bk)
            }
            // A null callback only skips registration; the request is sent either way.
            sendSwxCommand(12001)
        } catch (e: Exception) {
            EeyoLog.w(TAG, "getBatteryLevel:" + e + "," + EeyoLog.getStackTrace(e))
        }

    }

    fun getBatteryData() {
        try {
            // Each sendSwxCommand logs its own failure, so all four requests are attempted in this
            // order even when one fails.
            sendSwxCommand(12001)
            sendSwxCommand(12003)
            sendSwxCommand(12004)
            sendSwxCommand(12005)
        } catch (e: Exception) {
            EeyoLog.w(TAG, "getBatteryData:" + e + "," + EeyoLog.getStackTrace(e))
        }

    }

    fun setMotor() {
        try {
            val data = IntArray(3)
            data[0] = 0xFF
            data[1] = 0xFE
            data[2] = 0xFD
            sendSwxCommand(14506, data)
        } catch (e: Exception) {
            EeyoLog.w(TAG, "setMotor:" + e + "," + EeyoLog.getStackTrace(e))
        }

    }

    fun getMotorData() {
        try {
            sendSwxCommand(13003)
            sendSwxCommand(13004)
            sendSwxCommand(13005)
            sendSwxCommand(13006)
            sendSwxCommand(13010)
        } catch (e: Exception) {
            EeyoLog.w(TAG, "getMotorData:" + e + "," + EeyoLog.getStackTrace(e))
        }

    }

    fun getMotorAssistRegenLevel() {
        sendSwxCommand(13009)
    }

    fun getEcuData() {
        // The state request 11001 goes out before the three other ECU ids.
        getEcuState()
        sendSwxCommand(11002)
        sendSwxCommand(11005)
        sendSwxCommand(11007)
    }

    fun getEcuState() {
        sendSwxCommand(11001)
    }

    fun getRidingInfo() {
        sendSwxCommand(13005)
    }

    fun doSetRegenLevel(level: Int) {
        val data = IntArray(1)
        data[0] = level
        sendSwxCommand(14503, data)
    }
    /**
     * The public form always passes a null mac to the AIDL call.
     */
    fun getWheelData(): DataCollectionWheelData? = getWheelData(null)

    private fun getWheelData(mac: String?): DataCollectionWheelData? {
        try {
            if (swxIBinder == null) {
                L.w(TAG, " getWheelData:skip (swxIBinder is null)")
                return null
            }
            return swxIBinder!!.getWheelData(mac)
        } catch (e: Exception) {
            EeyoLog.e(TAG, "getWheelData:" + e + "," + EeyoLog.getStackTrace(e))
        }

        return null
    }

    fun getErrorCode(): List<WheelErrorCode>? {
        try {
            if (swxIBinder == null) {
                L.w(TAG, " getErrorCode:skip (swxIBinder is null)")
                return null
            }
            return swxIBinder?.getErrorCode("")
        } catch (e: Exception) {
            EeyoLog.e(TAG, "getErrorCode:" + e + "," + EeyoLog.getStackTrace(e))
        }

        return null
    }

    fun isBleConnected(): Boolean {
        // Returns false when unbound; a RemoteException from the AIDL call is not caught and
        // reaches the caller.
        return swxIBinder?.isBleConnected() ?: false
    }

    @Throws(RemoteException::class)
    fun isBleScanning(): Boolean {
        return swxIBinder?.isBleScanning() ?: false
    }

    fun isCertification(): Boolean {
        return swxIBinder?.isCertification() ?: false
    }

    /**
     * Returns false both when unbound and when the AIDL call throws.
     */
    fun reStartBLEScan() : Boolean {
        try{
            return if (swxIBinder != null) {
                swxIBinder!!.reStartBLEScan()
            }
            else
                false
        }catch(e:Exception) {
            EeyoLog.e(TAG, "reStartBleService:" + e + "," + EeyoLog.getStackTrace(e))
            return false
        }
    }

    /**
     * Both registration methods delegate to swxBinderThread and forward null unchanged.
     */
    fun registerBinderCallBack(bk: SwxServBinderCallBack?) {
        swxBinderThread.regBinderCallBack(bk)
    }

    fun unregisterBinderCallBack(bk: SwxServBinderCallBack?) {
        swxBinderThread.unRegBinderCallBack(bk)
    }

    /**
     * Reflects only the AIDL field, not whether serviceMessenger is set.
     */
    fun isBound(): Boolean {
        return swxIBinder != null
    }

    fun unBind(context: Context) {
        try {
            EeyoLog.w(TAG, "unbind server HandlerThread=" + swxBinderThread.hashCode() + ", ServiceMessenger=" + (serviceMessenger?.hashCode() ?: 0))
            // The unregister message is sent first, while the messenger and receiver are still
            // usable; release and unbindService follow.
            if (serviceMessenger != null) {
                // unregister this client from the service
                sendToService(serviceMessenger, swxBinderThread.msgReceiver, Message.obtain(null, 4098))
            }
            swxBinderThread.release()
            context.unbindService(mConnection)

        } catch (e: Exception) {
            EeyoLog.w(TAG, "unBind fail. " + e + "," + EeyoLog.getStackTrace(e))
        }

    }

    private fun sendServiceCommand(cmd: Int) {
        // Sends the command with no Bundle payload.
        sendServiceCommand(cmd, null as ByteArray?)
    }

    private fun sendServiceCommand(cmd: Int, data: ByteArray?) {
        try {
            val msg = Message.obtain(null, cmd)
            msg.replyTo = swxBinderThread.msgReceiver
            if (data != null) {
                // Reading msg.data creates the Bundle, so it is touched only when there is a
                // payload.
                msg.data.putByteArray("byte_data", data)
            }
            serviceMessenger!!.send(msg)
        } catch (e: Exception) {
            EeyoLog.w(TAG, "sendCommand:" + e + "," + EeyoLog.getStackTrace(e))
        }

    }

    /**
     * The integers go into arg1 and arg2, with no Bundle.
     */
    private fun sendServiceCommand(cmd: Int, intParam1: Int, intParam2: Int = 0) {
        try {
            val msg = Message.obtain(null, cmd, intParam1, intParam2)
            msg.replyTo = swxBinderThread.msgReceiver
            serviceMessenger!!.send(msg)
        } catch (e: Exception) {
            EeyoLog.w(TAG, "sendCommand:" + e + "," + EeyoLog.getStackTrace(e))
        }
    }

    // wheel commands are wrapped in a 4099 message with the command id in the bundle
    private fun sendSwxCommand(id: Int) {
        try {
            val msg = Message.obtain(null, 4099)
            msg.replyTo = swxBinderThread.msgReceiver
            msg.data.putInt("id", id)
            serviceMessenger!!.send(msg)
        } catch (e: Exception) {
            EeyoLog.w(TAG, "sendCommand:" + e + "," + EeyoLog.getStackTrace(e))
        }

    }

    private fun sendSwxCommand(id: Int, data: ByteArray?) {
        try {
            val msg = Message.obtain(null, 4099)
            msg.replyTo = swxBinderThread.msgReceiver
            msg.data.putInt("id", id)
            if (data != null) {
                // Byte payloads use the key byte_data and int payloads use int_data, so the
                // receiver can tell the two overloads apart.
                msg.data.putByteArray("byte_data", data)
            }

            serviceMessenger!!.send(msg)
        } catch (e: Exception) {
            EeyoLog.w(TAG, "sendCommand:" + e + "," + EeyoLog.getStackTrace(e))
        }

    }

    private fun sendSwxCommand(id: Int, data: IntArray?) {
        try {
            val msg = Message.obtain(null, 4099)
            msg.replyTo = swxBinderThread.msgReceiver
            msg.data.putInt("id", id)
            if (data != null) {
                msg.data.putIntArray("int_data", data)
            }

            serviceMessenger!!.send(msg)
        } catch (e: Exception) {
            EeyoLog.w(TAG, "sendCommand2:" + e + "," + EeyoLog.getStackTrace(e))
        }

    }
}
