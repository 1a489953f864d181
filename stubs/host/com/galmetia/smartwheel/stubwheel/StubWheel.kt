// Stands in for the smart wheel, the Bluetooth LE device the app pairs with (it cannot be had
// here). It advertises to the phone's LE scan, takes the GATT connection through Robolectric's
// Bluetooth shadows (ShadowBluetoothDevice / ShadowBluetoothGatt / ShadowBluetoothLeScanner) and
// answers the wheel's frame protocol (0x90, cmd, u32 LE total length, payload, checksum) from its
// own state, the way galmetia.com.smartwheelsdk's EeyoCommandUtility reads the replies.
//
// Hooking it in (inside a Robolectric test or the start example, SDK 35, paused looper):
//   shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
//   val wheel = StubWheel(bleName, guid, deviceKey).apply { advertise() }
//   ... then let time run: StubWheel.pump(ms) idles the main looper and advances the clock
//   (the SDK's own delayed messages, e.g. the scan started 3 s after initialBleScan, wait for it).
// Scan results go to the scan callbacks on the main looper (as Android does); GATT callbacks and
// notifications come from the wheel's own thread (Android's binder threads). The shadow's
// synchronous onCharacteristicWrite is taken by the wheel and handed on from its thread, so the
// SDK's wait per 20-byte piece ends as soon as the wheel took the piece.
package com.galmetia.smartwheel.stubwheel

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class StubWheel(
    val bleName: String,
    val guid: String,
    val deviceKey: ByteArray,
    val address: String = addressFor(bleName),
    /** Advertise as "Galmetia Eeyo" with the 9-character wheel name at scan-record bytes 7-15. */
    val genericName: Boolean = false
) {
    /** deviceKeyHex: the device key as hex (the form the stand-in server's data keeps). */
    constructor(bleName: String, guid: String, deviceKeyHex: String, address: String = addressFor(bleName), genericName: Boolean = false) :
            this(bleName, guid, StubWheelKeys.hexToBytes(deviceKeyHex), address, genericName)

    class ErrorEntry(val seq: Int, val rtc: Int, val type: Int, val code: Int, val count: Int)

    // ---- state; tests may read and change it (call pushLockStatus() to tell the app a change) ----
    @Volatile var lock = LOCKED                // 1 unlocked, 2 locked, 5 protection
    @Volatile var power = 0                    // 0 off, 1 on
    @Volatile var battery = 80                 // %
    @Volatile var charging = 0                 // 0 none, 1 charging, 2 finished, 3 no current
    @Volatile var batteryVoltage = 36500       // mV (12003, first value)
    @Volatile var batteryVoltage2 = 36400      // mV (12003, second value)
    @Volatile var batteryTemp = 25             // 12004
    @Volatile var motorMode = 0
    @Volatile var assistLevel = 2
    @Volatile var regenLevel = 1
    @Volatile var boost = 0
    @Volatile var throttle = 0
    @Volatile var speedLimit = 25
    @Volatile var pwmFrequency = 0
    @Volatile var rpm = 0
    @Volatile var inputTorque = 0
    @Volatile var outputTorque = 0
    @Volatile var revolutions = 0              // riding counter (13005, 13010)
    @Volatile var rtc = 0                      // set by 0xAA
    @Volatile var rssi = -60
    @Volatile var autoLockSeconds = 300
    @Volatile var logConfig = 0
    @Volatile var proximity = 0
    @Volatile var rxBoardUart = 0
    @Volatile var lockerDisabled = 0
    @Volatile var userId = ByteArray(4)        // 0xAC 02
    @Volatile var userData = ByteArray(3)      // 0xA6 05
    /** Firmware entries [tag, rev, major, minor]; tag 0 is the ECU (what 11002 shows). */
    @Volatile var firmwareVersion = intArrayOf(0, 1, 2, 3)
    @Volatile var mcuVersion = intArrayOf(1, 0, 34, 0)
    @Volatile var allowPairing = true
    /** A key was set by 0xB6 (pairing status bit 0x02); certification needs it. */
    @Volatile var keySet = false
    /** Certified on this connection (pairing status bit 0x01). */
    @Volatile var certificated = false
        private set
    /** Error log by slot (800-999); a missing slot answers as empty (type 0xFF). */
    val errorLog = ConcurrentHashMap<Int, ErrorEntry>()
    /** The last image a FOTA upload completed. */
    @Volatile var fotaImage: ByteArray? = null
    /** A FOTA block the wheel misses once (a lossy link); -1 none. */
    @Volatile var fotaMissBlock = -1
    /** A FOTA block at which the link is lost (out of range); -1 none. */
    @Volatile var fotaLinkLostAtBlock = -1
    /** A FOTA block whose answer the wheel holds back in [fotaHeldReply] until the test sends it; -1 none. */
    @Volatile var fotaHoldAtBlock = -1
    @Volatile var fotaHeldReply: (() -> Unit)? = null
    /** After a completed FOTA upload the wheel reboots into the new image: the link drops and it advertises again. */
    @Volatile var fotaRebootMillis = 500L
    /** Data-transfer uploads received: [type, subtype] + data. */
    val dataTransfers = CopyOnWriteArrayList<ByteArray>()
    /** Every frame the app wrote, whole. */
    val received = CopyOnWriteArrayList<ByteArray>()

    val isConnected: Boolean get() = link != null

    // ---- Bluetooth side ----
    private class Link(val gatt: BluetoothGatt, val shadow: ShadowBluetoothGatt, val app: BluetoothGattCallback,
                       val rx: BluetoothGattCharacteristic) {
        @Volatile var notifying = false
        var buffer = ByteArray(0)
    }

    private val random = SecureRandom()
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "StubWheel-$bleName").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    @Volatile private var link: Link? = null
    @Volatile private var advertising = false
    @Volatile private var scanPosted = false
    private var advertiser: ScheduledFuture<*>? = null
    private var packInfoStream: ScheduledFuture<*>? = null
    private var randNumA: ByteArray? = null
    private var randNumB: ByteArray? = null
    private var challenge: ByteArray? = null
    private var fotaLength = 0
    private var fotaBlocks: MutableMap<Int, ByteArray>? = null
    private var transferHead: ByteArray? = null     // [type, subtype]
    private var transferLength = 0
    private var transferPackets: MutableMap<Int, ByteArray>? = null
    private var transferBatch = 0

    init {
        shadowOf(device).setName(if (genericName) GENERIC_NAME else bleName)
        shadowOf(device).setGattConnectionInterceptor { gatt -> onNewGatt(gatt) }
    }

    /** Starts advertising; the wheel advertises while it has no connection, until stopAdvertising(). */
    fun advertise() {
        advertising = true
        if (advertiser == null) advertiser = executor.scheduleWithFixedDelay({ postScanResult() }, 0, 200, TimeUnit.MILLISECONDS)
    }

    fun stopAdvertising() {
        advertising = false
    }

    /** The link is lost (out of range): the app sees a disconnect (status 8, timeout). */
    fun drop() {
        later {
            val l = link ?: return@later
            linkDown()
            l.app.onConnectionStateChange(l.gatt, 8, BluetoothProfile.STATE_DISCONNECTED)
        }
    }

    /** Pushes the lock/power status (A3 type 0, 11001), as the wheel does on any change. */
    fun pushLockStatus() {
        later { reply(0xA3, byteArrayOf(0, lock.toByte(), power.toByte())) }
    }

    /** Stops the wheel's thread; the wheel is gone. */
    fun shutdown() {
        stopAdvertising()
        shadowOf(device).setGattConnectionInterceptor(null)
        executor.shutdownNow()
    }

    /** Runs on the wheel's thread after [millis], unless the wheel was shut down. */
    private fun later(millis: Long = 0, task: () -> Unit) {
        try {
            executor.schedule(task, millis, TimeUnit.MILLISECONDS)
        } catch (e: RejectedExecutionException) {
        }
    }

    // ---- advertising ----
    private fun postScanResult() {
        if (!advertising || link != null || scanPosted) return
        scanPosted = true
        main.post {
            scanPosted = false
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (!advertising || link != null || !adapter.isEnabled) return@post
            val scanner = adapter.bluetoothLeScanner ?: return@post
            val result = ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi, SystemClock.elapsedRealtimeNanos())
            for (scan in shadowOf(scanner).activeScans) {
                val callback = scan.scanCallback() ?: continue
                val filters = scan.scanFilters()
                if (filters.isNullOrEmpty() || filters.any { it.matches(result) }) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                }
            }
        }
    }

    /** Flags; manufacturer data whose 9 bytes after the company id (record bytes 7-15) are the wheel name; the name. */
    private fun scanRecord(): ByteArray {
        val name = (if (genericName) GENERIC_NAME else bleName).toByteArray()
        val record = byteArrayOf(2, 0x01, 0x06, 12, 0xFF.toByte(), 0x47, 0x4D) + bleName.toByteArray().copyOf(9) +
                byteArrayOf((name.size + 1).toByte(), 0x09) + name
        return record.copyOf(maxOf(record.size, 31))
    }

    // ---- GATT ----
    private fun onNewGatt(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val tx = BluetoothGattCharacteristic(TX_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        val rx = BluetoothGattCharacteristic(RX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        rx.addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(tx)
        service.addCharacteristic(rx)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(rx)
        val l = Link(gatt, shadow, shadow.gattCallback, rx)
        shadow.setGattCallback(LinkCallback(l))
        // connectGatt has not returned yet (the caller keeps the gatt it returns): connect once the
        // caller's current message is done.
        val connect = Runnable { later { connect(l) } }
        Looper.myLooper()?.let { Handler(it).post(connect) } ?: executor.schedule(connect, 50, TimeUnit.MILLISECONDS)
    }

    private fun connect(l: Link) {
        if (link != null) linkDown()
        link = l
        certificated = false
        l.shadow.notifyConnection(address)
    }

    private fun linkDown() {
        link = null
        certificated = false
        challenge = null
        packInfoStream?.cancel(false)
        packInfoStream = null
    }

    private inner class LinkCallback(private val l: Link) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The app's own disconnect(): the SDK closes the gatt right after it, and a closed
                // gatt gets no callback on Android, so none is handed on.
                later { if (link === l) linkDown() }
                return
            }
            l.app.onConnectionStateChange(gatt, status, newState)
        }

        // Android reports the discovery later, not from inside discoverServices(): the SDK arms its
        // 3 s discovery timeout right after that call, and the report must cancel it.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = later { l.app.onServicesDiscovered(gatt, status) }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.uuid == CCCD_UUID) l.notifying = descriptor.value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true
            l.app.onDescriptorWrite(gatt, descriptor, status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val piece = characteristic.value?.copyOf() ?: ByteArray(0)
            later {
                l.app.onCharacteristicWrite(gatt, characteristic, status)
                if (characteristic.uuid == TX_UUID && link === l) take(l, piece)
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            l.app.onCharacteristicRead(gatt, characteristic, status)

        override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            l.app.onDescriptorRead(gatt, descriptor, status)

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = l.app.onMtuChanged(gatt, mtu, status)

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = l.app.onReadRemoteRssi(gatt, rssi, status)
    }

    /** Reassembles the app's 20-byte pieces by the frame's length field. */
    private fun take(l: Link, piece: ByteArray) {
        if (l.buffer.isEmpty() && (piece.isEmpty() || piece[0] != TAG)) return
        l.buffer += piece
        if (l.buffer.size < 6) return
        val length = u32(l.buffer, 2)
        if (l.buffer.size < length) return
        val frame = l.buffer.copyOf(maxOf(length, 0))
        l.buffer = ByteArray(0)
        if (length < 7 || checksum(frame, length - 1) != frame[length - 1]) return
        received += frame
        // The wheel answers after the link's round trip (milliseconds), as a real one does.
        later(REPLY_MILLIS) { handle(frame[1].toInt() and 0xFF, frame.copyOfRange(6, length - 1)) }
    }

    /** Sends one frame as notifications of at most 20 bytes. */
    private fun reply(cmd: Int, payload: ByteArray) {
        val l = link ?: return
        if (!l.notifying) return
        val frame = frame(cmd, payload)
        var i = 0
        while (i < frame.size) {
            val piece = frame.copyOfRange(i, minOf(i + 20, frame.size))
            l.rx.value = piece
            l.app.onCharacteristicChanged(l.gatt, l.rx)
            i += 20
        }
    }

    // ---- the protocol ----
    private fun handle(cmd: Int, p: ByteArray) {
        val t = if (p.isNotEmpty()) p[0].toInt() and 0xFF else -1
        when (cmd) {
            0xA0 -> remoteControl(t)
            0xA2 -> {
                val c = challenge
                challenge = null
                val pass = c != null && keySet && MessageDigest.isEqual(p, StubWheelKeys.challengeDigest(deviceKey, c))
                if (pass) certificated = true
                reply(0xA2, byteArrayOf(if (pass) 0 else 1))
            }
            0xA3 -> ecuInfo(t)?.let { reply(0xA3, byteArrayOf(t.toByte()) + it) }
            0xA4 -> batteryInfo(t)?.let { reply(0xA4, byteArrayOf(t.toByte()) + it) }
            0xA5 -> motorInfo(t)?.let { reply(0xA5, byteArrayOf(t.toByte()) + it) }
            0xA6 -> {
                setMotor(t, p)
                reply(0xA6, byteArrayOf(t.toByte(), 0))
            }
            0xA9 -> motorSetting(t)?.let { reply(0xA9, byteArrayOf(t.toByte()) + it) }
            0xAA -> {
                rtc = u32(p, 0)
                reply(0xAA, ByteArray(0))
            }
            0xAC -> reply(0xAC, byteArrayOf(t.toByte(), if (setEcu(t, p)) 0 else 1))
            0xAD -> errorSlot(u32(p, 0))
            0xB5 -> {
                val a = ByteArray(32).also { random.nextBytes(it) }
                val b = ByteArray(32).also { random.nextBytes(it) }
                randNumA = a
                randNumB = b
                reply(0xB5, a + b)
            }
            0xB6 -> {
                val a = randNumA
                val b = randNumB
                val ok = a != null && b != null && StubWheelKeys.checkCipherText2(deviceKey, a, b, p)
                if (ok) keySet = true
                reply(0xB6, byteArrayOf(if (ok) 0 else 1))
            }
            0xBB -> fotaValidate(p)
            0xBC -> fotaBlock(p)
            0xBD -> dataTransfer(p)
            0xF0 -> if (t == 7) drop()
        }
    }

    private fun remoteControl(t: Int) {
        when (t) {
            1 -> if (certificated) { lock = UNLOCKED; power = 1 }
            2 -> if (certificated) { lock = LOCKED; power = 0 }
            3 -> if (certificated) { lock = PROTECTION; power = 0 }
            4 -> if (certificated && lock == PROTECTION) lock = LOCKED
            5 -> {
                val c = ByteArray(16).also { random.nextBytes(it) }
                challenge = c
                reply(0xA1, c)
                return
            }
            else -> return
        }
        reply(0xA3, byteArrayOf(0, lock.toByte(), power.toByte()))
    }

    private fun pairingStatus(): Int =
        (if (certificated) 0x01 else 0) or (if (keySet) 0x02 else 0) or (if (allowPairing) 0x04 else 0)

    private fun ecuInfo(t: Int): ByteArray? = when (t) {
        0 -> byteArrayOf(lock.toByte(), power.toByte())
        1 -> byteArrayOf(1) + (firmwareVersion + mcuVersion).map { it.toByte() }.toByteArray()
        2 -> byteArrayOf(1)                     // application mode
        3 -> byteArrayOf(logConfig.toByte())
        4 -> byteArrayOf(rssi.toByte())
        5 -> byteArrayOf(proximity.toByte())
        6 -> le(autoLockSeconds, 2)
        7 -> byteArrayOf(rxBoardUart.toByte())
        8 -> byteArrayOf(pairingStatus().toByte())
        else -> null
    }

    private fun batteryInfo(t: Int): ByteArray? = when (t) {
        0 -> byteArrayOf(battery.toByte())
        1 -> byteArrayOf(0)                     // no fault
        2 -> le(batteryVoltage, 2) + le(batteryVoltage2, 2)
        3 -> le(batteryTemp, 2)
        4 -> byteArrayOf(charging.toByte())
        else -> null
    }

    private fun motorInfo(t: Int): ByteArray? = when (t) {
        0 -> byteArrayOf(motorMode.toByte())
        2 -> le(rpm, 2)
        3 -> byteArrayOf(inputTorque.toByte(), outputTorque.toByte())
        4 -> le(rtc, 4) + le(revolutions, 4)
        5 -> byteArrayOf(boost.toByte())
        9 -> byteArrayOf(assistLevel.toByte(), regenLevel.toByte())
        0x80 -> motorData()
        else -> null
    }

    /** rpm u16, input torque, output torque, revolutions u32, boost, regen (the 10-byte 13010 layout). */
    private fun motorData(): ByteArray =
        le(rpm, 2) + byteArrayOf(inputTorque.toByte(), outputTorque.toByte()) + le(revolutions, 4) +
                byteArrayOf(boost.toByte(), 0)   // regen status: not regenerating

    private fun motorSetting(t: Int): ByteArray? = when (t) {
        0 -> byteArrayOf(motorMode.toByte())
        1 -> byteArrayOf(assistLevel.toByte())
        2 -> byteArrayOf(regenLevel.toByte())
        3 -> byteArrayOf(boost.toByte())
        4 -> byteArrayOf(throttle.toByte())
        7 -> byteArrayOf(assistLevel.toByte(), regenLevel.toByte())
        else -> null
    }

    private fun setMotor(t: Int, p: ByteArray) {
        val v = if (p.size > 1) p[1].toInt() and 0xFF else 0
        when (t) {
            0 -> motorMode = v
            1 -> assistLevel = v
            2 -> regenLevel = v
            3 -> boost = v
            4 -> throttle = if (p.size > 2) u16(p, 1) else v
            5 -> userData = p.copyOfRange(1, p.size)
            6 -> packInfo(v == 1)
            7 -> if (p.size > 2) { assistLevel = v; regenLevel = p[2].toInt() and 0xFF }
            8 -> speedLimit = v
            9 -> revolutions = 0
            11 -> pwmFrequency = v
        }
    }

    /** 14507: while on, the wheel streams pack info (A5 0x81) every second. */
    private fun packInfo(on: Boolean) {
        packInfoStream?.cancel(false)
        packInfoStream = if (on) executor.scheduleWithFixedDelay({
            reply(0xA5, byteArrayOf(0x81.toByte(), 1) + le(rpm, 2) + le(inputTorque, 2) + byteArrayOf(outputTorque.toByte()) +
                    le(revolutions, 4) + byteArrayOf(boost.toByte(), 0))
        }, 1000, 1000, TimeUnit.MILLISECONDS) else null
    }

    private fun setEcu(t: Int, p: ByteArray): Boolean {
        val v = if (p.size > 1) p[1].toInt() and 0xFF else 0
        when (t) {
            2 -> userId = p.copyOfRange(1, p.size)
            3 -> logConfig = v
            4 -> autoLockSeconds = if (p.size > 2) u16(p, 1) else v
            5 -> {}                             // GPIO number/function: taken
            6 -> proximity = v
            7 -> rxBoardUart = v
            0x10 -> lockerDisabled = v
            else -> return false
        }
        return true
    }

    /** [seq u32, rtc u32, type (0xFF empty), code, count, reserved] */
    private fun errorSlot(slot: Int) {
        val e = if (slot in 800..999) errorLog[slot] else null
        reply(0xAD, if (e == null) le(slot, 4) + ByteArray(4) + byteArrayOf(0xFF.toByte(), 0, 0, 0)
        else le(e.seq, 4) + le(e.rtc, 4) + byteArrayOf(e.type.toByte(), e.code.toByte(), e.count.toByte(), 0))
    }

    /** 0xBB [image length u32, key 32 B] -> [0 ok / 1 refused] */
    private fun fotaValidate(p: ByteArray) {
        val a = randNumA
        val b = randNumB
        val ok = p.size >= 36 && a != null && b != null && certificated && u32(p, 0) > 0 &&
                MessageDigest.isEqual(p.copyOfRange(4, 36), StubWheelKeys.fotaKey(deviceKey, a, b))
        fotaLength = if (ok) u32(p, 0) else 0
        fotaBlocks = if (ok) HashMap() else null
        reply(0xBB, byteArrayOf(if (ok) 0 else 1))
    }

    /** 0xBC [block u32, 64 B]: answers [block u32, 4 continue] every 64 blocks, [block, 5 done] or [missing, 3 resend] at the end. */
    private fun fotaBlock(p: ByteArray) {
        val blocks = fotaBlocks ?: return
        if (p.size < 68) {                      // 8 zero bytes: the app cancels
            fotaBlocks = null
            return
        }
        val idx = u32(p, 0)
        val last = (fotaLength + 63) / 64 - 1
        if (idx !in 0..last) return
        if (idx == fotaLinkLostAtBlock) {
            fotaLinkLostAtBlock = -1
            drop()
            return
        }
        if (idx == fotaMissBlock) fotaMissBlock = -1 else blocks[idx] = p.copyOfRange(4, 68)
        if (idx == last) {
            val missing = (0..last).firstOrNull { it !in blocks }
            if (missing != null) {
                reply(0xBC, le(missing, 4) + byteArrayOf(3))
                return
            }
            val image = ByteArray(fotaLength)
            for (i in 0..last) blocks.getValue(i).copyInto(image, i * 64, 0, minOf(64, fotaLength - i * 64))
            fotaImage = image
            fotaBlocks = null
            // An image may carry its version: "SWFW" then rev, major, minor
            if (image.size >= 7 && String(image, 0, 4, Charsets.US_ASCII) == "SWFW") {
                firmwareVersion = intArrayOf(0, image[4].toInt() and 0xFF, image[5].toInt() and 0xFF, image[6].toInt() and 0xFF)
            }
            reply(0xBC, le(idx, 4) + byteArrayOf(5))
            executor.schedule({ drop() }, fotaRebootMillis, TimeUnit.MILLISECONDS)
        } else if ((idx + 1) % 64 == 0) {
            if (idx == fotaHoldAtBlock) fotaHeldReply = { reply(0xBC, le(idx, 4) + byteArrayOf(4)) }
            else reply(0xBC, le(idx, 4) + byteArrayOf(4))
        }
    }

    /**
     * 0xBD: [0, type, sub, length u32] start, [4, type, sub, index, 64 B] data, [2, type, sub] abort.
     * Answers [1, type, sub, 8-byte map of the batch's packets still missing] to the start, at the end
     * of every 64 packets and at the last packet.
     */
    private fun dataTransfer(p: ByteArray) {
        if (p.size < 3) return
        val head = p.copyOfRange(1, 3)
        when (p[0].toInt()) {
            0 -> {
                transferHead = head
                transferLength = if (p.size >= 7) u32(p, 3) else 0
                transferPackets = HashMap()
                transferBatch = 0
                reply(0xBD, byteArrayOf(1) + head + ByteArray(8))
            }
            2 -> transferPackets = null
            4 -> {
                val packets = transferPackets ?: return
                if (p.size < 68 || !head.contentEquals(transferHead)) return
                val count = (transferLength + 63) / 64
                val idx = transferBatch * 64 + ((p[3].toInt() - transferBatch * 64) and 0xFF)
                if (idx >= count) return
                packets[idx] = p.copyOfRange(4, 68)
                val batchEnd = minOf(transferBatch * 64 + 63, count - 1)
                if (idx != batchEnd) return
                val map = ByteArray(8)
                for (i in transferBatch * 64..batchEnd) if (i !in packets) map[(i % 64) / 8] = (map[(i % 64) / 8].toInt() or (1 shl (i % 8))).toByte()
                if (map.all { it.toInt() == 0 }) {
                    if (batchEnd == count - 1) {
                        val data = ByteArray(transferLength)
                        for (i in 0 until count) packets.getValue(i).copyInto(data, i * 64, 0, minOf(64, transferLength - i * 64))
                        dataTransfers += head + data
                        transferPackets = null
                    } else {
                        transferBatch++
                    }
                }
                reply(0xBD, byteArrayOf(1) + head + map)
            }
        }
    }

    companion object {
        const val UNLOCKED = 1
        const val LOCKED = 2
        const val PROTECTION = 5
        const val GENERIC_NAME = "Galmetia Eeyo"
        const val REPLY_MILLIS = 15L
        val SERVICE_UUID: UUID = UUID.fromString("FFFF0001-FFFF-FFFF-0996-A6A5A4A3A2A1")
        val TX_UUID: UUID = UUID.fromString("FFFF0002-FFFF-FFFF-0996-A6A5A4A3A2A1")
        val RX_UUID: UUID = UUID.fromString("FFFF0003-FFFF-FFFF-0996-A6A5A4A3A2A1")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val TAG = 0x90.toByte()

        /**
         * Lets [millis] of time pass for the app and the wheel: idles the (paused) main looper in
         * steps, advancing Robolectric's clock with real time, so delayed messages of the main and
         * background loopers run and the wheel's thread gets to answer.
         */
        @JvmStatic
        fun pump(millis: Long, step: Long = 50) {
            var left = millis
            while (left > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(step, left)))
                Thread.sleep(minOf(step, left))
                left -= step
            }
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Pumps until [done] or [timeoutMillis] passed; returns done(). */
        @JvmStatic
        fun pumpUntil(timeoutMillis: Long, done: () -> Boolean): Boolean {
            var left = timeoutMillis
            while (!done() && left > 0) {
                pump(50)
                left -= 50
            }
            return done()
        }

        /** A MAC address of the wheel's own, made from its name. */
        fun addressFor(bleName: String): String =
            "C0:FF:EE:" + (0..2).joinToString(":") { "%02X".format((bleName.hashCode() shr (8 * it)) and 0xFF) }

        fun frame(cmd: Int, payload: ByteArray): ByteArray {
            val f = byteArrayOf(TAG, cmd.toByte()) + le(payload.size + 7, 4) + payload + byteArrayOf(0)
            f[f.size - 1] = checksum(f, f.size - 1)
            return f
        }

        private fun checksum(b: ByteArray, n: Int): Byte {
            var s = 0
            for (i in 0 until n) s += b[i]
            return (-s).toByte()
        }

        private fun le(v: Int, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }

        private fun u16(b: ByteArray, at: Int) = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

        private fun u32(b: ByteArray, at: Int) =
            if (b.size < at + 4) 0 else u16(b, at) or (u16(b, at + 2) shl 16)
    }
}
