/*
 * Builds and parses the framed byte packets exchanged with a wheel controller over Bluetooth. The
 * gen methods pick a command byte and a short payload and hand them to capsulatePacket, which adds
 * the tag, the total length and a checksum and returns the packet for sending. Replies enter
 * through parseResponseData, which checks size, tag and checksum, strips the frame and, for the
 * info and setting commands, splits off a type byte; parseResponseData2 then dispatches on the
 * command byte to one parser per reply kind. Parsers decode little-endian fields and report to the
 * EeyoCommandCallback under fixed numeric codes, while the challenge parser answers the controller
 * directly through the EeyoBleThread. The object holds no mutable state, and a reply that fails to
 * decode is logged and dropped rather than thrown to the caller.
 */
package galmetia.com.smartwheelsdk

import android.bluetooth.BluetoothDevice

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Arrays

object EeyoCommandUtility {
    /**
     * First byte of every packet capsulatePacket builds, and the first byte parseResponseData
     * requires before it looks at anything else in a reply.
     */
    private const val TAG = (0x90).toByte()
    private const val BaseCommandBootLoader = 0xB0
    /**
     * Command bytes sit at offset 1 of a packet. Replies are dispatched in parseResponseData2 on
     * the same byte values, matched after masking to 0..255.
     */
    private const val CMD_BT_REMOTE_CONTROL = 0xA0
    private const val CMD_BT_ECU_CHALLENGE = 0xA1
    private const val CMD_BT_ECU_CHALLENGE_RESPONSE = 0xA2
    private const val CMD_BT_GET_ECU_INFO = 0xA3
    private const val CMD_BT_GET_BATTERY_INFO = 0xA4
    private const val CMD_BT_GET_MOTOR_INFO = 0xA5
    private const val CMD_BT_SET_MOTOR_SETTING = 0xA6
    private const val CMD_BT_GENERAL_ALERT = 0xA7
    private const val CMD_BT_SET_LIGHT_SWITCH = 0xA8
    private const val CMD_BT_GET_MOTOR_SETTING = 0xA9
    private const val CMD_BT_SET_RTC_TIME = 0xAA
    private const val CMD_BT_GET_MOTOR_LOG = 0xAB
    private const val CMD_BT_SET_ECU_SETTING = 0xAC
    private const val CMD_BT_GET_F0_TO_F4_LOG = 0xAD
    private const val CMD_BT_ML_GET = 0xAE

    private const val CMD_BT_FOTA_DL_VALIDATION = 0xBB
    private const val CMD_BT_FOTA_DL = 0xBC
    private const val CMD_BT_DATA_TRANSFER = 0xBD
    /**
     * These two form a key exchange: genRandomNumber's reply is handled by
     * parseProvideRandomNumber (code 1801) and genSetPhoneSecurityKey's by
     * parseSetPhoneSecurityKey (code 1802).
     */
    private const val CMD_PROVIDE_RANDOM_NUMBER = 0xB5
    private const val CMD_SET_PHONE_SECURITY_KEY = 0xB6
    /**
     * Reboot goes out under its own command byte, with REBOOT as the single payload byte, rather
     * than under CMD_BT_REMOTE_CONTROL.
     */
    private const val CMD_BT_SYSTEM_REBOOT = 0xF0

    /**
     * Public log tag used by almost every log call in this object.
     */
    const val WHEEL_RESPONSE = "WheelResponse"

    /**
     * One tag byte, one command byte, four length bytes and one checksum byte; a command with no
     * payload is exactly this long.
     */
    private const val MIN_PACKET_SIZE = 7
    private const val ECU_CMD_MODE_APPLICATION = 1
    private const val ECU_CMD_MODE_BOOTLOADER = 2

    const val FW_VERSION_ECU = 0x00
    const val FW_VERSION_MCU = 0x01

    const val BT_ECU_STATUS_UNKNOWN = 0x00
    const val BT_ECU_STATUS_UNLOCK = 0x01
    const val BT_ECU_STATUS_LOCK = 0x02
    const val BT_ECU_Emergency_shutdown = 0x03
    const val BT_ECU_Quit_Emergency = 0x04
    const val BT_ECU_Certification = 0X05

    const val BT_MCU_POWER_OFF = 0x00
    const val BT_MCU_POWER_ON = 0x01
    // command code for set eeyo parameter
    private const val ECU_SET_USER_ID = 0x02
    /**
     * Each ECU_SET_* value is sent as payload byte 0 of CMD_BT_SET_ECU_SETTING and comes back as
     * the type byte at offset 6 of the reply, which parseEcuSetSettingRes maps to a result code.
     */
    private const val ECU_SET_LOG_CONFIG = 0x03
    private const val ECU_SET_IDLE_SECONDS_TO_AUTO_LOCK = 0x04
    private const val ECU_SET_GPIO_NUMBER = 0x05
    private const val ECU_SET_PROXIMITY_ON_OFF = 6
    private const val ECU_SET_RX_BOARD_UART_ON_OFF = 7
    private const val ECU_SET_3PHASE_LOCKER_DISABLE = 0x10

    // MCU Types for Get Battery Information
    private const val BATTERY_LEVEL = 0
    /**
     * Sent as the single payload byte of CMD_BT_GET_BATTERY_INFO and matched against the reply's
     * type byte in parseBatteryInfo.
     */
    private const val BATTERY_FAULT = 1
    private const val BATTERY_VOLTAGE = 2
    private const val BATTERY_TEMP = 3
    private const val CHARGING_STATE = 4
    // ECU Types for Get ECU Information
    private const val ECU_INFO_STATUS = 0
    /**
     * Sent as the single payload byte of CMD_BT_GET_ECU_INFO and matched against the reply's type
     * byte in parseEcuInfo.
     */
    private const val ECU_INFO_FW_VERSION = 1
    private const val ECU_INFO_BOOT_OR_APP_MODE = 2
    private const val ECU_INFO_LOG_CONFIG = 3
    private const val ECU_INFO_RSSI_VALUE = 4
    private const val ECU_INFO_PROXIMITY_ENABLE = 5
    private const val ECU_INFO_AUTO_LOCK_SECONDS = 6
    private const val ECU_INFO_RX_BOARD_UART_ENABLE = 7
    private const val ECU_INFO_PAIRING_STATUS = 8
    // MCU Motor Data Types for Get Motor Information
    private const val MOTOR_INFO_MODE = 0
    /**
     * Sent as the single payload byte of CMD_BT_GET_MOTOR_INFO and matched against the reply's
     * type byte in parseMotorInfo.
     */
    private const val MOTOR_INFO_STATUS = 1
    private const val MOTOR_INFO_RPM = 2
    private const val MOTOR_INFO_TORQUE = 3
    private const val MOTOR_INFO_RIDING = 4
    private const val MOTOR_BOOST_STATUS = 5
    private const val MOTOR_REGEN_STATUS = 6
    private const val MOTOR_TEMPERATURE = 7
    private const val MOTOR_GET_ASSIST_REGEN = 8
    private const val MOTOR_GET_ASSIST_REGEN_NEW = 9
    // Motor dataSet
    private const val MOTOR_INFO_DATA_SET = 0x80
    /**
     * Values of 0x80 and up turn negative when the reply's type byte is read with toInt();
     * parseMotorInfo masks it back to 0..255 before matching, so these cases still hit.
     */
    private const val MOTOR_INFO_PACK_INFO = 0x81
    private const val MOTOR_INFO_PACK_SERIAL = 0x82
    //ECU Lock Type for Remote Control
    private const val UNLOCK = 1
    //for remote control
    private const val LOCK = 2
    /**
     * Sent as the single payload byte of CMD_BT_REMOTE_CONTROL.
     */
    private const val EMERGENCY_SHUTDOWN = 3
    private const val QUIT_EMERGENCY = 4
    private const val CERTIFICATION = 5

    //for restart ECU remote control
    private const val REBOOT = 7
    // Motor Set for Set Motor Setting
    private const val MOTOR_SETTING_MODE = 0
    /**
     * Shared by set and get: payload byte 0 of CMD_BT_SET_MOTOR_SETTING and
     * CMD_BT_GET_MOTOR_SETTING, and the type byte that parseSetMotorSettingResult and
     * parseMotorSetting switch on.
     */
    private const val MOTOR_SETTING_ASSIST = 1
    private const val MOTOR_SETTING_REGEN = 2
    private const val MOTOR_SETTING_BOOST = 3
    private const val MOTOR_SETTING_THROTTLE = 4
    private const val MOTOR_SETTING_USERDATA = 5
    private const val MOTOR_SETTING_PACK_INFO = 6
    private const val MOTOR_SETTING_NEW_ASSIST_REGEN = 7
    private const val MOTOR_SETTING_RESET_HISTORY = 9 // 0x09
    private const val MOTOR_SETTING_SPEED_LIMIT = 8 // 0x08
    private const val MOTOR_SETTING_PWM_FREQUENCY = 11 // 0x0B

    // Checksum is the negated byte sum of `length` bytes starting at `offset`
    @JvmStatic
    fun calculateChecksum(buffer: ByteArray, offset: Int, length: Int): Byte {
        // Byte arithmetic wraps modulo 256, so appending the result makes the covered bytes sum to
        // zero. Example: 0x90, 0xA3, 0x08, 0x00, 0x00, 0x00, 0x00 sum to 315, which is 59 mod 256,
        // so the checksum is 197 (0xC5).
        var cs: Byte = 0
        var start = offset
        var tempLength = length
        // Walks the array from index 0 but skips the first offset bytes; bytes after offset +
        // length are never read.
        for (b in buffer) {
            if (start > 0) {
                start--
                continue
            }
            cs = (cs - b).toByte()
            // Pre-decrement makes the loop stop right after the length-th byte has been
            // subtracted.
            if (--tempLength <= 0) {
                break
            }
        }
        return cs
    }


    /**
     * Frames a payload as tag, command, 4-byte little-endian total length, payload, checksum.
     * Example: command 0xA4 with payload [0x02] gives 8 bytes, with length field 08 00 00 00, the
     * payload at index 6 and the checksum at index 7.
     */
    private fun capsulatePacket(command: Int, commandData: ByteArray?): ByteArray {
        // The length field counts the whole packet, header and checksum included, not just the
        // payload; a null or empty payload gives 7.
        val dataLength = MIN_PACKET_SIZE + (commandData?.size ?: 0)
        val byteArray = ByteArray(dataLength)
        val commandLengthByte = intToLittleEndianArray(dataLength)
        byteArray[0] = TAG
        byteArray[1] = command.toByte()
        // All four length bytes go to indexes 2..5, which is why payloads always start at index 6.
        System.arraycopy(commandLengthByte, 0, byteArray, 2, commandLengthByte.size)
        if (commandData != null && commandData.isNotEmpty()) {
            System.arraycopy(commandData, 0, byteArray, 6, commandData.size)
        }

        // The checksum covers every earlier byte, tag included, so it has to be written after
        // everything else is in place.
        byteArray[dataLength - 1] = calculateChecksum(byteArray, 0, dataLength - 1)
        return byteArray
    }


    @JvmStatic
    fun genCurrentStatus(): ByteArray {
        // All ECU-info queries share this shape: one payload byte naming the field, giving an
        // 8-byte packet whose reply is routed by type in parseEcuInfo.
        return capsulatePacket(CMD_BT_GET_ECU_INFO, byteArrayOf(ECU_INFO_STATUS.toByte()))
    }

    @JvmStatic
    fun genFirmwareVersion(): ByteArray {
        return capsulatePacket(CMD_BT_GET_ECU_INFO, byteArrayOf(ECU_INFO_FW_VERSION.toByte()))
    }

    @JvmStatic
    fun genLogConfig(): ByteArray {
        return capsulatePacket(CMD_BT_GET_ECU_INFO, byteArrayOf(ECU_INFO_LOG_CONFIG.toByte()))
    }

    @JvmStatic
    fun genRSSI(): ByteArray {
        return capsulatePacket(CMD_BT_GET_ECU_INFO, byteArrayOf(ECU_INFO_RSSI_VALUE.toByte()))
    }

    @JvmStatic
    fun genProximityEnable(): ByteArray {
        return capsulatePacket(CMD_BT_GET_ECU_INFO, byteArrayOf(ECU_INFO_PROXIMITY_ENABLE.toByte()))
    }

    @JvmStatic
    fun genAutoLockSeconds(): ByteArray {
        return capsulatePacket(CMD_BT_GET_ECU_INFO, byteArrayOf(ECU_INFO_AUTO_LOCK_SECONDS.toByte()))
    }

    @JvmStatic
    fun genRxBoardUartEnable(): ByteArray {
        return capsulatePacket(CMD_BT_GET_ECU_INFO, byteArrayOf(ECU_INFO_RX_BOARD_UART_ENABLE.toByte()))
    }

    @JvmStatic
    fun genPairingStatus(): ByteArray {
        return capsulatePacket(CMD_BT_GET_ECU_INFO, byteArrayOf(ECU_INFO_PAIRING_STATUS.toByte()))
    }

    @JvmStatic
    fun genBootAppMode(): ByteArray {
        return capsulatePacket(CMD_BT_GET_ECU_INFO, byteArrayOf(ECU_INFO_BOOT_OR_APP_MODE.toByte()))
    }

    @JvmStatic
    fun genBatteryLevel(): ByteArray {
        // Battery queries are likewise 8-byte packets; the reply's type byte selects the branch in
        // parseBatteryInfo.
        return capsulatePacket(CMD_BT_GET_BATTERY_INFO, byteArrayOf(BATTERY_LEVEL.toByte()))
    }

    @JvmStatic
    fun genBatteryFault(): ByteArray {
        return capsulatePacket(CMD_BT_GET_BATTERY_INFO, byteArrayOf(BATTERY_FAULT.toByte()))
    }

    @JvmStatic
    fun genBatteryVoltage(): ByteArray {
        return capsulatePacket(CMD_BT_GET_BATTERY_INFO, byteArrayOf(BATTERY_VOLTAGE.toByte()))
    }

    @JvmStatic
    fun genBatteryTemp(): ByteArray {
        return capsulatePacket(CMD_BT_GET_BATTERY_INFO, byteArrayOf(BATTERY_TEMP.toByte()))
    }

    @JvmStatic
    fun genChargingState(): ByteArray {
        return capsulatePacket(CMD_BT_GET_BATTERY_INFO, byteArrayOf(CHARGING_STATE.toByte()))
    }

    @JvmStatic
    fun genMotorCurrentMode(): ByteArray {
        // Motor-info queries are 8-byte packets answered through parseMotorInfo.
        return capsulatePacket(CMD_BT_GET_MOTOR_INFO, byteArrayOf(MOTOR_INFO_MODE.toByte()))
    }

    @JvmStatic
    fun genMotorStatus(): ByteArray {
        return capsulatePacket(CMD_BT_GET_MOTOR_INFO, byteArrayOf(MOTOR_INFO_STATUS.toByte()))
    }

    @JvmStatic
    fun genMotorTorque(): ByteArray {
        return capsulatePacket(CMD_BT_GET_MOTOR_INFO, byteArrayOf(MOTOR_INFO_TORQUE.toByte()))
    }

    @JvmStatic
    fun genMotorRPM(): ByteArray {
        return capsulatePacket(CMD_BT_GET_MOTOR_INFO, byteArrayOf(MOTOR_INFO_RPM.toByte()))
    }

    @JvmStatic
    fun genMotorRidingInfo(): ByteArray {
        return capsulatePacket(CMD_BT_GET_MOTOR_INFO, byteArrayOf(MOTOR_INFO_RIDING.toByte()))
    }

    @JvmStatic
    fun genMotorBoostStatus(): ByteArray {
        return capsulatePacket(CMD_BT_GET_MOTOR_INFO, byteArrayOf(MOTOR_BOOST_STATUS.toByte()))
    }

    @JvmStatic
    fun genMotorRegenStatus(): ByteArray {
        return capsulatePacket(CMD_BT_GET_MOTOR_INFO, byteArrayOf(MOTOR_REGEN_STATUS.toByte()))
    }

    @JvmStatic
    fun genMotorTemperature(): ByteArray {
        return capsulatePacket(CMD_BT_GET_MOTOR_INFO, byteArrayOf(MOTOR_TEMPERATURE.toByte()))
    }

    @JvmStatic
    fun genMotorGetAssistRegen(): ByteArray {
        // Sends the newer type value, so the reply lands in the MOTOR_GET_ASSIST_REGEN_NEW case of
        // parseMotorInfo and is reported as 13009.
        return capsulatePacket(CMD_BT_GET_MOTOR_INFO, byteArrayOf(MOTOR_GET_ASSIST_REGEN_NEW.toByte()))
    }


    @JvmStatic
    fun genMotorDataSet(): ByteArray {
        // 0x80 is outside the signed byte range; toByte() yields -128, which still goes out as the
        // bit pattern 0x80.
        return capsulatePacket(CMD_BT_GET_MOTOR_INFO, byteArrayOf(MOTOR_INFO_DATA_SET.toByte()))
    }

    @JvmStatic
    fun genSetMotorCurrentMode(mode: Int): ByteArray {
        // Set commands carry the setting type, then the value. Each Int value is cut to its low
        // byte, so 256 sends 0 and 300 sends 44.
        return capsulatePacket(CMD_BT_SET_MOTOR_SETTING, byteArrayOf(MOTOR_SETTING_MODE.toByte(), mode.toByte()))
    }

    @JvmStatic
    fun genSetMotorAssist(assist: Int): ByteArray {
        return capsulatePacket(CMD_BT_SET_MOTOR_SETTING, byteArrayOf(MOTOR_SETTING_ASSIST.toByte(), assist.toByte()))
    }

    @JvmStatic
    fun genSetMotorRegen(regen: Int): ByteArray {
        return capsulatePacket(CMD_BT_SET_MOTOR_SETTING, byteArrayOf(MOTOR_SETTING_REGEN.toByte(), regen.toByte()))
    }

    @JvmStatic
    fun genSetMotorBoost(boost: Int): ByteArray {
        return capsulatePacket(CMD_BT_SET_MOTOR_SETTING, byteArrayOf(MOTOR_SETTING_BOOST.toByte(), boost.toByte()))
    }

    @JvmStatic
    fun genSetNewAssistRegen(assist: Int, regen: Int): ByteArray {
        // Two value bytes follow the type; the reply's result is reported as 14509 by
        // parseSetMotorSettingResult.
        return capsulatePacket(CMD_BT_SET_MOTOR_SETTING, byteArrayOf(MOTOR_SETTING_NEW_ASSIST_REGEN.toByte(), assist.toByte(), regen.toByte()))
    }
    @JvmStatic
    fun genResetRidingHistory(): ByteArray {
        // No value byte: the payload is just the type, which makes an 8-byte packet.
        return capsulatePacket(CMD_BT_SET_MOTOR_SETTING, byteArrayOf(MOTOR_SETTING_RESET_HISTORY.toByte()))
    }

    @JvmStatic
    fun genSetMotorSpeedLimit(speed: Int): ByteArray {
        return capsulatePacket(CMD_BT_SET_MOTOR_SETTING, byteArrayOf(MOTOR_SETTING_SPEED_LIMIT.toByte(), speed.toByte()))
    }

    @JvmStatic
    fun genSetPwmFrequency(frequency: Int): ByteArray {
        return capsulatePacket(CMD_BT_SET_MOTOR_SETTING, byteArrayOf(MOTOR_SETTING_PWM_FREQUENCY.toByte(), frequency.toByte()))
    }
    @JvmStatic
    fun genSetMotorThrottle(adcValue: Int): ByteArray {
        val adcValueByte = intToLittleEndianArray(adcValue)
        // Only the low two little-endian bytes of adcValue are sent: 1023 becomes 0xFF, 0x03, and
        // bits above 16 are dropped.
        return capsulatePacket(CMD_BT_SET_MOTOR_SETTING, byteArrayOf(MOTOR_SETTING_THROTTLE.toByte(), adcValueByte[0], adcValueByte[1]))
    }

    @JvmStatic
    fun genSetUserData(userData: IntArray): ByteArray {
        // userData must have at least three elements, or indexing throws here with nothing
        // catching it. Each element is cut to its low byte, and elements past index 2 are ignored.
        return capsulatePacket(CMD_BT_SET_MOTOR_SETTING,
                byteArrayOf(MOTOR_SETTING_USERDATA.toByte(), userData[0].toByte(), userData[1].toByte(), userData[2].toByte()))
    }

    @JvmStatic
    fun genSetMotorPackInfoStartOrStop(start: Int): ByteArray {
        return capsulatePacket(CMD_BT_SET_MOTOR_SETTING, byteArrayOf(MOTOR_SETTING_PACK_INFO.toByte(), start.toByte()))
    }



    @JvmStatic
    fun genSetMotorPackInfoSerial(serial: Int): ByteArray {
        return capsulatePacket(CMD_BT_GET_MOTOR_INFO, byteArrayOf(MOTOR_INFO_PACK_SERIAL.toByte(), serial.toByte()))
    }

    @JvmStatic
    fun genUnLockCmd(): ByteArray {
        return capsulatePacket(CMD_BT_REMOTE_CONTROL, byteArrayOf(UNLOCK.toByte()))
    }

    @JvmStatic
    fun genLockCmd(): ByteArray {
        return capsulatePacket(CMD_BT_REMOTE_CONTROL, byteArrayOf(LOCK.toByte()))
    }

    @JvmStatic
    fun genEmergencyShutdownCmd(): ByteArray {
        return capsulatePacket(CMD_BT_REMOTE_CONTROL, byteArrayOf(EMERGENCY_SHUTDOWN.toByte()))
    }

    @JvmStatic
    fun genQuitEmergencyCmd(): ByteArray {
        return capsulatePacket(CMD_BT_REMOTE_CONTROL, byteArrayOf(QUIT_EMERGENCY.toByte()))
    }

    @JvmStatic
    fun genSystemRebootCmd(): ByteArray {
        // The reply to this command has no case in the dispatch below.
        return capsulatePacket(CMD_BT_SYSTEM_REBOOT, byteArrayOf(REBOOT.toByte()))
    }

    @JvmStatic
    fun genCertificationCmd(): ByteArray {
        return capsulatePacket(CMD_BT_REMOTE_CONTROL, byteArrayOf(CERTIFICATION.toByte()))
    }

    @JvmStatic
    fun genGetMLFullData(): ByteArray {
        // Payload 1 asks for the full data and payload 0 (genGetMLVersion) for the version; both
        // make 8-byte packets.
        return capsulatePacket(CMD_BT_ML_GET, byteArrayOf(1.toByte()))
    }

    @JvmStatic
    fun genGetMLVersion(): ByteArray {
        return capsulatePacket(CMD_BT_ML_GET, byteArrayOf(0.toByte()))
    }

    @JvmStatic
    fun genGetMotorSettingMode(): ByteArray {
        // Get-setting queries; parseMotorSetting reports the replies as 14001 to 14006 according
        // to the echoed type.
        return capsulatePacket(CMD_BT_GET_MOTOR_SETTING, byteArrayOf(MOTOR_SETTING_MODE.toByte()))
    }

    @JvmStatic
    fun genGetMotorAssist(): ByteArray {
        return capsulatePacket(CMD_BT_GET_MOTOR_SETTING,
            byteArrayOf(MOTOR_SETTING_ASSIST.toByte())
        )
    }

    @JvmStatic
    fun genGetNewAssistRegen(): ByteArray {
        return capsulatePacket(CMD_BT_GET_MOTOR_SETTING,
                byteArrayOf(MOTOR_SETTING_NEW_ASSIST_REGEN.toByte())
        )
    }

    @JvmStatic
    fun genGetMotorRegen(): ByteArray {
        return capsulatePacket(CMD_BT_GET_MOTOR_SETTING,
            byteArrayOf(MOTOR_SETTING_REGEN.toByte())
        )
    }

    @JvmStatic
    fun genGetMotorBoost(): ByteArray {
        return capsulatePacket(CMD_BT_GET_MOTOR_SETTING,
            byteArrayOf(MOTOR_SETTING_BOOST.toByte())
        )
    }

    @JvmStatic
    fun genGetMotorThrottle(): ByteArray {
        return capsulatePacket(CMD_BT_GET_MOTOR_SETTING,
                byteArrayOf(MOTOR_SETTING_THROTTLE.toByte())
        )
    }

    @JvmStatic
    fun genGetLog(seqNumber: Int, command: Byte): ByteArray {
        // The sequence number goes out as 4 little-endian bytes followed by the caller's command
        // byte, a 5-byte payload in a 12-byte packet. Example: seq 258 sends 02 01 00 00.
        val seqInByte = longToLittleEndianArray(seqNumber.toLong())
        return capsulatePacket(CMD_BT_GET_MOTOR_LOG, byteArrayOf(
                seqInByte[0],
                seqInByte[1],
                seqInByte[2],
                seqInByte[3],
                command
        )
        )
    }


    @JvmStatic
    fun genSetToPairMode(): ByteArray? {
        return null
    }



    @JvmStatic
    fun genSet3PhaseLockerDisable(enable: Int): ByteArray {
        // ECU setting packets are type byte plus value; parseEcuSetSettingRes reports this type as
        // 17016.
        return capsulatePacket(CMD_BT_SET_ECU_SETTING,
            byteArrayOf(ECU_SET_3PHASE_LOCKER_DISABLE.toByte(), enable.toByte())
        )
    }

    @JvmStatic
    fun genSetProximityOnOff(onOff: Int): ByteArray {
        return capsulatePacket(CMD_BT_SET_ECU_SETTING, byteArrayOf(ECU_SET_PROXIMITY_ON_OFF.toByte(), onOff.toByte()))
    }

    @JvmStatic
    fun genSetIdleSecondsToAutoLock(seconds: Int): ByteArray {
        val timeInByte = intToLittleEndianArray(seconds)
        // Only the low 16 bits of seconds are sent: 300 becomes 0x2C, 0x01, while 70000 wraps to
        // 4464.
        return capsulatePacket(CMD_BT_SET_ECU_SETTING, byteArrayOf(ECU_SET_IDLE_SECONDS_TO_AUTO_LOCK.toByte(), timeInByte[0], timeInByte[1]))
    }

    @JvmStatic
    fun genSetRxBoardUartOnOff(onOff: Int): ByteArray {
        return capsulatePacket(CMD_BT_SET_ECU_SETTING, byteArrayOf(ECU_SET_RX_BOARD_UART_ON_OFF.toByte(), onOff.toByte()))
    }

    @JvmStatic
    fun genSetGPIONumber(gpioNumber: Int, gpioFunction: Int): ByteArray {
        // Two value bytes, each cut to its low byte; the reply is reported as 17005.
        return capsulatePacket(CMD_BT_SET_ECU_SETTING, byteArrayOf(ECU_SET_GPIO_NUMBER.toByte(), gpioNumber.toByte(), gpioFunction.toByte()))
    }

    @JvmStatic
    fun genSetLogConfig(config: Int): ByteArray {
        return capsulatePacket(CMD_BT_SET_ECU_SETTING, byteArrayOf(ECU_SET_LOG_CONFIG.toByte(), config.toByte()))
    }

    @JvmStatic
    fun genSetUserId(idByteZero: Int, idByteOne: Int, idByteTwo: Int, idByteThree: Int): ByteArray {
        // Four id bytes in the caller's order, each cut to its low byte; the reply is reported as
        // 17017.
        return capsulatePacket(CMD_BT_SET_ECU_SETTING, byteArrayOf(ECU_SET_USER_ID.toByte(), idByteZero.toByte(), idByteOne.toByte(), idByteTwo.toByte(), idByteThree.toByte()))
    }


    @JvmStatic
    fun genSetRTC(seconds: Long): ByteArray {
        // The payload is the low 4 bytes of seconds with no type byte, so the packet is 11 bytes
        // long. A reply shorter than 8 bytes with this command is logged at info level by
        // parseResponseData rather than as an error.
        return capsulatePacket(CMD_BT_SET_RTC_TIME, longToLittleEndianArray(seconds))
    }

    @JvmStatic
    fun genQueryErrorCode(seqNumber: Long): ByteArray {
        val seqInByte = longToLittleEndianArray(seqNumber)
        // Same 4-byte sequence encoding as genGetLog, but with no trailing byte.
        // parseGetErrorCodeRes receives the reply payload from byte 6 onward.
        return capsulatePacket(CMD_BT_GET_F0_TO_F4_LOG,  byteArrayOf(seqInByte[0], seqInByte[1], seqInByte[2], seqInByte[3]))
    }




    @JvmStatic
    private fun genChallengeResponse(securityKey: ByteArray): ByteArray {
        // Only built by parseChallengeInfo from the SHA-256 digest, a 32-byte payload that gives a
        // 39-byte packet.
        return capsulatePacket(CMD_BT_ECU_CHALLENGE_RESPONSE, securityKey)
    }

    @JvmStatic
    fun genDataTransfer(transferData: ByteArray?): ByteArray {
        // The payload is passed through unchanged, and null gives a bare 7-byte frame. Replies are
        // reported by parseDataTransfer as 1901.
        return capsulatePacket(CMD_BT_DATA_TRANSFER, transferData)
    }

    @JvmStatic
    fun genRandomNumber(): ByteArray {
        // The empty payload gives a 7-byte packet. The reply is handled by
        // parseProvideRandomNumber.
        return capsulatePacket(CMD_PROVIDE_RANDOM_NUMBER, byteArrayOf())
    }

    @JvmStatic
    fun genSetPhoneSecurityKey(phoneSecurityKey: ByteArray?): ByteArray {
        // The reply's first byte becomes status 0 or 1 under code 1802 in
        // parseSetPhoneSecurityKey.
        return capsulatePacket(CMD_SET_PHONE_SECURITY_KEY, phoneSecurityKey)
    }

    @JvmStatic
    fun genFotaDownloadValidate(data: ByteArray?): ByteArray {
        // The reply is reported under 16001 by parseFotaDownloadValidate.
        return capsulatePacket(CMD_BT_FOTA_DL_VALIDATION, data)
    }

    @JvmStatic
    fun genFotaDownload(data: ByteArray?): ByteArray {
        // The reply is reported under 16002 by parseFotaDownload.
        return capsulatePacket(CMD_BT_FOTA_DL, data)
    }

    /**
     * Always returns 4 bytes, least significant first; 8 becomes 08 00 00 00, which is how
     * capsulatePacket writes its length field.
     */
    private fun intToLittleEndianArray(num: Int): ByteArray {
        val bb: ByteBuffer = ByteBuffer.allocate(4)
        bb.order(ByteOrder.LITTLE_ENDIAN)
        bb.putInt(num)
        bb.flip()
        return bb.array()
    }

    // Returns the low 4 bytes of the value in little-endian order
    private fun longToLittleEndianArray(num: Long): ByteArray {
        // Encodes all 8 bytes and keeps indexes 0..3. Example: 2^32 + 5 yields 05 00 00 00, so
        // anything above 2^32 - 1 loses its upper bits.
        val bb: ByteBuffer = ByteBuffer.allocate(8)
        bb.order(ByteOrder.LITTLE_ENDIAN)
        bb.putLong(num)
        bb.flip()
        return bb.array().copyOfRange(0,4)
    }

    /**
     * Reads the first 8 bytes as a little-endian long and ignores any extra bytes; an array
     * shorter than 8 bytes makes getLong throw BufferUnderflowException.
     */
    fun toLittleEndianLong(num: ByteArray?): Long {
        val bb = ByteBuffer.wrap(num).order(ByteOrder.LITTLE_ENDIAN)
        return bb.getLong()
    }

    @JvmStatic
    fun notifyBLEState(status: Int, callBack: EeyoCommandCallback, device: BluetoothDevice?) {
        // Reuses the data-array callback with code 2000 and a one-element array holding status, so
        // listeners get this on the same path as parsed replies.
        callBack.onGetEeyoDataArray(device, 2000, intArrayOf(status))
    }


    /**
     * For scooter responded packet
     */
    @JvmStatic
    fun parseResponseData(pThread: EeyoBleThread, response: ByteArray?, callback: EeyoCommandCallback, device: BluetoothDevice) {
        // Everything below runs inside one try, so an exception from framing or from a parser is
        // logged and the reply is dropped; nothing reaches the caller.
        try {
            if (response == null) {
                EeyoLog.e(WHEEL_RESPONSE, "parseResponseData is null")
                return
            }

            // 8 bytes is the smallest reply with a type byte, and shorter replies never reach a
            // parser. The only short reply treated as expected is one whose command byte is
            // CMD_BT_SET_RTC_TIME.
            if (response.size < 8) {
                if (response.size > 2 && (response[1].toInt() and 0xFF) == CMD_BT_SET_RTC_TIME) {
                    EeyoLog.i(WHEEL_RESPONSE, "parseResponseData: Set RTC Time")
                } else {
                    EeyoLog.e(WHEEL_RESPONSE, "parseResponseData: response length < 8")
                }
                return
            }

            if (response[0] != TAG) {
                EeyoLog.e(WHEEL_RESPONSE, "parseResponseData TAG is wrong " + response[0])
                return
            }

            // Recomputes the checksum over every byte but the last and compares it with the last
            // byte; in a valid reply all bytes sum to 0 mod 256.
            val cs = calculateChecksum(response, 0, response.size - 1)
            if (response[response.size - 1] != cs) {
                EeyoLog.e(WHEEL_RESPONSE, "parseResponseData checksum fail " + response[response.size - 1] + "," + cs)
                return
            }

            // The command byte is masked to 0..255 so it can match the Int command constants.
            val category = response[1].toInt() and 0xFF
            // type stays 0 for commands without a type byte, such as CMD_BT_GET_F0_TO_F4_LOG.
            var type = 0
            val data: ByteArray
            if (category == CMD_BT_GET_MOTOR_SETTING || category == CMD_BT_SET_ECU_SETTING || category == CMD_BT_SET_MOTOR_SETTING) { // get motor setting, set ECU setting or set motor setting
                // Offset 6 is the type, and data is bytes 7 to size-2, i.e. size-8 bytes; a
                // 10-byte battery reply gives 2 data bytes. toInt() is signed, so a type of 0x80
                // arrives as -128.
                type = response[6].toInt()
                data = ByteArray(response.size - 8)
                System.arraycopy(response, 7, data, 0, data.size)
            } else if (category == CMD_BT_GET_ECU_INFO || category == CMD_BT_GET_BATTERY_INFO || category == CMD_BT_GET_MOTOR_INFO) {
                type = response[6].toInt()
                data = ByteArray(response.size - 8)
                System.arraycopy(response, 7, data, 0, data.size)
            } else {
                // No type byte: data is bytes 6 to size-2, i.e. size-7 bytes. Example: a 71-byte
                // random-number reply gives the 64 bytes that parseProvideRandomNumber needs.
                data = ByteArray(response.size - 7)
                System.arraycopy(response, 6, data, 0, data.size)
            }
            parseResponseData2(pThread, category, type, data, callback, device)
        } catch (e: Exception) {
            EeyoLog.e(WHEEL_RESPONSE, "parseResponseData: exception = " + EeyoLog.getStackTrace(e))
        }
    }

    /**
     * Routes a validated payload by command byte. Each parser has its own try/catch, so a failure
     * inside it is logged under that parser's name. Commands without a case are logged at warning
     * level and dropped.
     */
    private fun parseResponseData2(pThread: EeyoBleThread, category: Int, type: Int, data: ByteArray, callback: EeyoCommandCallback, device: BluetoothDevice) {
        try {
            when (category) {
                CMD_PROVIDE_RANDOM_NUMBER -> {
                    parseProvideRandomNumber(data, callback, device)
                }
                CMD_SET_PHONE_SECURITY_KEY -> {
                    parseSetPhoneSecurityKey(data, callback, device)
                }
                CMD_BT_ECU_CHALLENGE -> {
                    // Unlike the other branches, this path needs pThread to read the stored key
                    // and to send the computed answer back.
                    parseChallengeInfo(pThread, data, callback, device)
                }
                // The controller's verdict on that answer is reported under 1006, the same code
                // the challenge path uses when no key is stored.
                CMD_BT_ECU_CHALLENGE_RESPONSE -> {
                    parseChallengeResponseRes(data, callback, device)
                }
                CMD_BT_GET_ECU_INFO -> {
                    parseEcuInfo(type, data, callback, device)
                }
                CMD_BT_GET_BATTERY_INFO -> {
                    parseBatteryInfo(type, data, callback, device)
                }
                CMD_BT_GET_MOTOR_INFO -> {
                    parseMotorInfo(type, data, callback, device)
                }
                CMD_BT_GET_MOTOR_SETTING -> {
                    parseMotorSetting(type, data, callback, device)
                }
                CMD_BT_SET_MOTOR_SETTING -> {
                    parseSetMotorSettingResult(type, data, callback, device)
                }
                CMD_BT_SET_ECU_SETTING -> {
                    parseEcuSetSettingRes(type, data, callback, device)
                }
                CMD_BT_FOTA_DL_VALIDATION-> {
                    parseFotaDownloadValidate(data, callback, device)
                }
                CMD_BT_FOTA_DL-> {
                    parseFotaDownload(data, callback, device)
                }
                CMD_BT_DATA_TRANSFER-> {
                    parseDataTransfer(data, callback, device)
                }
                CMD_BT_GET_F0_TO_F4_LOG-> {
                    parseGetErrorCodeRes(type, data, callback, device)
                }
                else -> EeyoLog.w(WHEEL_RESPONSE, "parseResponseData2: skip (command = $category, no match case)")
            }
        } catch (e: Exception) {
            EeyoLog.e(WHEEL_RESPONSE, "parseResponseData2: exception = " + EeyoLog.getStackTrace(e))
        }
    }

    /**
     * Splits the first 64 payload bytes into two 32-byte halves and reports them under 1801 with
     * status 0; bytes beyond 64 are ignored.
     */
    private fun parseProvideRandomNumber(data: ByteArray, callback: EeyoCommandCallback, device: BluetoothDevice) {
        var modifiedRandomData = ByteArray(32)
        var obfuscationKey = ByteArray(32)

        try {
            // A payload shorter than 64 bytes makes arraycopy throw; that is caught below, so no
            // callback fires.
            System.arraycopy(data, 0, modifiedRandomData, 0, 32)
            System.arraycopy(data, 32, obfuscationKey, 0, 32)
            callback.onEeyoCommand(device, 1801, 0, modifiedRandomData, obfuscationKey)
        } catch (e: Exception) {
            EeyoLog.e(WHEEL_RESPONSE, "parseProvideRandomNumber: exception = " + EeyoLog.getStackTrace(e))
        }
    }

    private fun parseSetPhoneSecurityKey(data: ByteArray, callback: EeyoCommandCallback, device: BluetoothDevice) {
        try {
            // Status 0 only when the first byte is 0; any other value becomes 1. An empty payload
            // throws and is logged instead.
            if (data[0].toInt() == 0) {
                callback.onEeyoCommand(device, 1802, 0, null, null)
            } else {
                callback.onEeyoCommand(device, 1802, 1, null, null)
            }
        } catch (e: Exception) {
            EeyoLog.e(WHEEL_RESPONSE, "parseSetPhoneSecurityKey: exception = " + EeyoLog.getStackTrace(e))
        }
    }

    private fun parseFotaDownloadValidate(data: ByteArray, callback: EeyoCommandCallback, device: BluetoothDevice) {
        try {
            // The whole payload, status byte included, is forwarded along with the 0/1 status.
            if (data[0].toInt() == 0) {
                callback.onEeyoCommand(device, 16001, 0, data, null)
            } else {
                callback.onEeyoCommand(device, 16001, 1, data, null)
            }
        } catch (e: Exception) {
            EeyoLog.e(WHEEL_RESPONSE, "parseFotaDownloadValidate: exception = " + EeyoLog.getStackTrace(e))
        }
    }

    /**
     * Forwards the whole payload under 16002.
     */
    private fun parseFotaDownload(data: ByteArray, callback: EeyoCommandCallback, device: BluetoothDevice) {
        try {
            if (data[0].toInt() == 0) {
                callback.onEeyoCommand(device, 16002, 0, data, null)
            } else {
                callback.onEeyoCommand(device, 16002, 0, data, null)
            }
        } catch (e: Exception) {
            EeyoLog.e(WHEEL_RESPONSE, "parseFotaDownload: exception = " + EeyoLog.getStackTrace(e))
        }
    }

    private fun parseDataTransfer(data: ByteArray, callback: EeyoCommandCallback, device: BluetoothDevice) {
        try {
            // Passes the payload through untouched under 1901, without a length check.
            callback.onEeyoCommand(device, 1901, 0, data, null)
        } catch (e: Exception) {
            EeyoLog.e(WHEEL_RESPONSE, "parseDataTransfer: exception = " + EeyoLog.getStackTrace(e))
        }
    }
    private fun parseChallengeInfo(pThread: EeyoBleThread, data: ByteArray, callback: EeyoCommandCallback, device: BluetoothDevice) {
        try {
            // tempKey must be set on the thread before the controller's challenge arrives. When it
            // is null, 1006 is reported with status 1 and no answer is sent.
            val securityKey = pThread.tempKey
            if (securityKey == null) {
                EeyoLog.e(WHEEL_RESPONSE, "parseChallengeInfo: skip (tempKey is null)")
                callback.onEeyoCommand(device, 1006, 1, data, null)
                return
            }
            // data is the challenge as received. The hashed result becomes the payload of a
            // CMD_BT_ECU_CHALLENGE_RESPONSE packet, sent at once through the same thread object.
            val phoneSecurityKey = parseChallengeData(data, securityKey)
            var senResult: ByteArray = genChallengeResponse(phoneSecurityKey)
            pThread.sendCommandToEeyo(senResult)
        } catch (e: Exception) {
            EeyoLog.e(WHEEL_RESPONSE, "parseChallengeInfo: exception = " + EeyoLog.getStackTrace(e))
        }
    }

    /**
     * Maps each ECU info type to a code from 11002 to 11009 and an IntArray. ECU_INFO_STATUS alone
     * reports the raw bytes through onEeyoCommand as 11001 and returns early.
     */
    private fun parseEcuInfo(type: Int, data: ByteArray, callback: EeyoCommandCallback, device: BluetoothDevice) {
        var data2: ByteArray = data
        // Default one-element array, written in place only by the pairing-status case; the other
        // cases replace it.
        var data3 = IntArray(1)
        var responseCode = 0

        try {
            when (type) {
                ECU_INFO_STATUS -> {
                    //data[0] == 01: unlock, 02: lock
                    //data[1] == 00: power off, 01: power on
                    EeyoLog.i(WHEEL_RESPONSE, "parseEcuInfo: ECU_INFO_STATUS, Info 1(1: UNLOCKED, 2:LOCKED) = ${data[0]}, Info 2(0: power off, 1: power on) = ${data[1]}")
                    callback.onEeyoCommand(device, 11001, 0, data2, null)
                    return
                }
                ECU_INFO_FW_VERSION -> {
                    EeyoLog.w(WHEEL_RESPONSE, "parseEcuInfo: ECU_INFO_FW_VERSION")
                    // A leading 0 byte means the reply is dropped without a callback.
                    if (data2[0].toInt() == 0) {
                        EeyoLog.e(WHEEL_RESPONSE, "parseEcuInfo: ECU_INFO_FW_VERSION: skip (nCount is 0) " + EeyoLog.getStringData(data2))
                        return
                    }

                    data3 = IntArray(data2.size)
                    // Every byte is masked to 0..255, so 0xFF is reported as 255 rather than -1.
                    for (index in data3.indices) {
                        data3[index] = data2[index].toInt() and 0xFF
                    }
                    responseCode = 11002
                }
                ECU_INFO_BOOT_OR_APP_MODE -> {
                    EeyoLog.w(WHEEL_RESPONSE, "parseEcuInfo: ECU_INFO_BOOT_OR_APP_MODE")
                    responseCode = 11003
                    // These single-value cases keep the byte signed, so 0xC8 is reported as -56.
                    data3 = intArrayOf(data2[0].toInt())
                }
                ECU_INFO_LOG_CONFIG -> {
                    EeyoLog.w(WHEEL_RESPONSE, "parseEcuInfo: ECU_INFO_LOG_CONFIG")
                    responseCode = 11004
                    data3 = intArrayOf(data2[0].toInt())
                }
                ECU_INFO_RSSI_VALUE -> {
                    EeyoLog.w(WHEEL_RESPONSE, "parseEcuInfo: ECU_INFO_RSSI_VALUE")
                    responseCode = 11005
                    data3 = intArrayOf(data2[0].toInt())
                }
                ECU_INFO_PROXIMITY_ENABLE -> {
                    EeyoLog.w(WHEEL_RESPONSE, "parseEcuInfo: ECU_INFO_PROXIMITY_ENABLE")
                    responseCode = 11006
                    data3 = intArrayOf(data2[0].toInt())
                }
                ECU_INFO_AUTO_LOCK_SECONDS -> {
                    EeyoLog.w(WHEEL_RESPONSE, "parseEcuInfo: ECU_INFO_AUTO_LOCK_SECONDS")
                    responseCode = 11007
                    // Goes through toLittleEndianInt: a 2- or 3-byte payload gives an unsigned
                    // 16-bit value (0x2C, 0x01 is 300), 4 or more bytes a signed 32-bit value, and
                    // a 1-byte payload throws.
                    data3 = intArrayOf(toLittleEndianInt(data2))
                }
                ECU_INFO_RX_BOARD_UART_ENABLE -> {
                    EeyoLog.w(WHEEL_RESPONSE, "parseEcuInfo: ECU_INFO_RX_BOARD_UART_ENABLE")
                    responseCode = 11008
                    data3 = intArrayOf(data2[0].toInt())
                }
                ECU_INFO_PAIRING_STATUS -> {
                    EeyoLog.i(WHEEL_RESPONSE, "parseEcuInfo: ECU_INFO_PAIRING_STATUS:${data2[0].toInt()}")
                    responseCode = 11009
                    // Masked, unlike the other single-byte cases, so 0xFF is reported as 255.
                    data3[0] = data2[0].toInt() and 0xFF
                }
                else -> {
                    EeyoLog.w(WHEEL_RESPONSE, "parseEcuInfo: skip (type = $type, no match case)")
                    return
                }
            }
            callback.onGetEeyoDataArray(device, responseCode, data3)
        } catch (e: Exception) {
            EeyoLog.e(WHEEL_RESPONSE, "parseEcuInfo: exception = " + EeyoLog.getStackTrace(e))
        }
    }

    /**
     * Reports codes 12001 and 12003 to 12005; BATTERY_FAULT only logs its bytes and sends nothing.
     */
    private fun parseBatteryInfo(type: Int, data: ByteArray, callback: EeyoCommandCallback, device: BluetoothDevice) {
        var data2: ByteArray = data
        var data3 = IntArray(1)
        var responseCode = 0

        try {
            when (type) {
                BATTERY_LEVEL -> {
                    // Signed byte, so values above 127 are reported as negative.
                    data3[0] = data2[0].toInt()
                    responseCode = 12001
                }
                BATTERY_FAULT -> {
                    EeyoLog.w(WHEEL_RESPONSE, "parseBatteryInfo: TBD: $type, " + EeyoLog.getStringData(data2))
                    return
                }
                BATTERY_VOLTAGE -> {
                    // Two unsigned 16-bit little-endian values from bytes 0..3; 0x10, 0x27 gives
                    // 10000. Fewer than 4 bytes throws and is logged.
                    data3 = intArrayOf(
                        toLittleEndianInt(byteArrayOf(data2[0], data2[1])),
                        toLittleEndianInt(byteArrayOf(data2[2], data2[3]))
                    )
                    responseCode = 12003
                }
                BATTERY_TEMP -> {
                    // Bytes 0..1 read as unsigned 16-bit, so this value is never negative.
                    data3[0] = toLittleEndianInt(byteArrayOf(data2[0], data2[1]))
                    responseCode = 12004

                }
                CHARGING_STATE -> {
                    data3[0] = data2[0].toInt()
                    responseCode = 12005
                }
                else -> {
                    EeyoLog.w("parseBatteryInfo: skip (type = $type, no match case)")
                    return
                }
            }
            callback.onGetEeyoDataArray(device, responseCode, data3)
        } catch (e: Exception) {
            EeyoLog.e("parseBatteryInfo: exception = " + EeyoLog.getStackTrace(e))
        }
    }

    /**
     * Reports mode, torque, rpm, riding, boost and new assist/regen under codes 13001 to 13009,
     * and both data-set and pack-info under 13010 with six fields each; other types are logged and
     * dropped.
     */
    private fun parseMotorInfo(type: Int, data: ByteArray, callback: EeyoCommandCallback, device: BluetoothDevice) {
        var data3: ByteArray = data
        var data4 = IntArray(1)
        var responseCode = 0
        try {
            // Masking undoes the sign added by response[6].toInt(): -128 becomes 128 and matches
            // MOTOR_INFO_DATA_SET, and -127 matches MOTOR_INFO_PACK_INFO.
            when(type.toByte().toInt() and 0xFF) {
                MOTOR_INFO_MODE -> {
                    data4 = intArrayOf(data3[0].toInt())
                    EeyoLog.d(WHEEL_RESPONSE, "motor_mode:" + data4.contentToString())
                    responseCode = 13001
                }
                MOTOR_INFO_TORQUE -> {
                    // Both torque bytes stay signed; the log labels them as input, then output.
                    data4 = intArrayOf(data3[0].toInt(), data3[1].toInt())
                    EeyoLog.d(WHEEL_RESPONSE, "motor_tor[intput, output]:" + data3[0].toInt() + "," + data3[1].toInt())
                    responseCode = 13004
                }
                MOTOR_INFO_RPM -> {
                    // Two bytes take the short path of toLittleEndianInt, so RPM is 0..65535;
                    // 0xE8, 0x03 gives 1000.
                    val rpm = toLittleEndianInt(byteArrayOf(data3[0], data3[1]))
                    data4 = intArrayOf(rpm)
                    EeyoLog.d(WHEEL_RESPONSE, "motor_rpm:$rpm")
                    responseCode = 13003
                }
                MOTOR_INFO_RIDING -> {
                    // Builds the little-endian value from unsigned bytes. When byte 3 is 0x80 or
                    // more, the Int arithmetic wraps to negative, matching what getInt gives for
                    // revolution on the next line. Needs at least 8 bytes.
                    val rtc = (data3[0].toInt() and 0xFF) + (data3[1].toInt() and 0xFF) * 256 +
                            (data3[2].toInt() and 0xFF) * 65536 + (data3[3].toInt() and 0xFF) * 16777216
                    val revolution = toLittleEndianInt(byteArrayOf(data3[4], data3[5], data3[6], data3[7]))
                    data4 = intArrayOf(rtc, revolution)
                    EeyoLog.d(WHEEL_RESPONSE, "rtc:$rtc, revolution:$revolution")
                    responseCode = 13005
                }
                MOTOR_BOOST_STATUS -> {
                    data4 = intArrayOf(data3[0].toInt())
                    EeyoLog.d(WHEEL_RESPONSE, "boost status:" + data3[0].toInt())
                    responseCode = 13006
                }
                MOTOR_GET_ASSIST_REGEN_NEW -> {
                    data4 = intArrayOf(data3[0].toInt(), data3[1].toInt())
                    EeyoLog.d(WHEEL_RESPONSE, "motor settings: assist " + data3[0].toInt() + ", regen " + data3[1].toInt())
                    responseCode = 13009
                }
                MOTOR_INFO_DATA_SET -> {
                    EeyoLog.w(WHEEL_RESPONSE, "MOTOR_INFO_DATA_SET: " + Arrays.toString(data3))

                    // A 10-byte set has one-byte torques. Any other size is read with a 2-byte
                    // value at 2..3 and needs at least 11 bytes, or indexing throws and nothing is
                    // reported.
                    if(data3.size == 10) {
                        // Example: bytes E8 03 05 06 10 00 00 00 01 00 give rpm 1000, torques 5
                        // and 6, revolution 16, then 1 and 0.
                        data4 = intArrayOf(
                            toLittleEndianInt(byteArrayOf(data3[0], data3[1])),
                            data3[2].toInt() and 0xff,
                            data3[3].toInt() and 0xff,
                            toLittleEndianInt(byteArrayOf(data3[4], data3[5], data3[6], data3[7])),
                            data3[8].toInt() and 0xff,
                            data3[9].toInt() and 0xff)
                        EeyoLog.d(WHEEL_RESPONSE, "motor_info [rpm, inputTor, outputTor, revolution, boost status, regen status]:" + Arrays.toString(data4))
                    }else{
                        data4 = intArrayOf(
                            toLittleEndianInt(byteArrayOf(data3[0], data3[1])),
                            toLittleEndianInt(byteArrayOf(data3[2], data3[3])),
                            data3[4].toInt() and 0xff,
                            toLittleEndianInt(byteArrayOf(data3[5], data3[6], data3[7], data3[8])),
                            data3[9].toInt() and 0xff,
                            data3[10].toInt() and 0xff)
                        EeyoLog.d(WHEEL_RESPONSE, "motor_info [rpm, inputTor, outputTor, revolution, boost status, regen status]:" + Arrays.toString(data4))
                    }

                    responseCode = 13010
                }
                MOTOR_INFO_PACK_INFO -> {
                    EeyoLog.w(WHEEL_RESPONSE, "MOTOR_INFO_PACK_INFO: " + Arrays.toString(data3))
                    // Only an odd first byte is decoded; an even one returns without a callback.
                    // The fields start at byte 1 and follow the longer data-set layout, so 12
                    // bytes are needed.
                    if ((data3[0].toInt() and 0xFF) % 2 != 0) {
                        data4 = intArrayOf(
                                toLittleEndianInt(byteArrayOf(data3[1], data3[2])),
                                toLittleEndianInt(byteArrayOf(data3[3], data3[4])),
                                data3[5].toInt() and 0xFF,
                                toLittleEndianInt(byteArrayOf(data3[6], data3[7], data3[8], data3[9])),
                                data3[10].toInt() and 0xFF,
                                data3[11].toInt() and 0xFF)
                    }else{
                        return
                    }
                    responseCode = 13010
                }
                else -> {
                    EeyoLog.w(WHEEL_RESPONSE, "parseMotorInfo: skip (no match case)$type")
                    return
                }
            }
            callback.onGetEeyoDataArray(device, responseCode, data4)
        } catch (ex: Exception) {
            EeyoLog.e(WHEEL_RESPONSE, "parseMotorInfo: exception = " + EeyoLog.getStackTrace(ex))
        }
    }

    /**
     * Handles replies to CMD_BT_GET_MOTOR_SETTING with codes 14001 to 14006 and values taken from
     * signed bytes; only NEW_ASSIST_REGEN returns two values.
     */
    private fun parseMotorSetting(type: Int, data: ByteArray, callback: EeyoCommandCallback, device: BluetoothDevice) {
        var data5: ByteArray = data
        // Every matched case replaces this array, and the else branch returns, so its single
        // element is never reported.
        var data6: IntArray = intArrayOf(1)
        var num = 0
        try {
            when (type) {
                MOTOR_SETTING_MODE -> {
                    data6 = intArrayOf(data5[0].toInt())
                    num = 14001
                }
                MOTOR_SETTING_ASSIST -> {
                    data6 = intArrayOf(data5[0].toInt())
                    num = 14002
                }
                MOTOR_SETTING_REGEN -> {
                    data6 = intArrayOf(data5[0].toInt())
                    num = 14003
                }
                MOTOR_SETTING_BOOST -> {
                    data6 = intArrayOf(data5[0].toInt())
                    num = 14004
                }
                MOTOR_SETTING_THROTTLE -> {
                    data6 = intArrayOf(data5[0].toInt())
                    num = 14005
                }
                MOTOR_SETTING_NEW_ASSIST_REGEN -> {
                    data6 = intArrayOf(data5[0].toInt(), data5[1].toInt())
                    num = 14006
                }
                else -> {
                    EeyoLog.w(WHEEL_RESPONSE, "parseMotorSetting: skip (type = $type, no match case)")
                    return
                }
            }
            callback.onGetEeyoDataArray(device, num, data6)
        } catch (e: Exception) {
            EeyoLog.e(WHEEL_RESPONSE, "parseMotorSetting: exception = " + EeyoLog.getStackTrace(e))
        }
    }

    /**
     * Maps the echoed setting type to a result code from 14501 to 14512 and reports 0 when the
     * first payload byte is 0, or 1 otherwise.
     */
    private fun parseSetMotorSettingResult(type: Int, data: ByteArray, callback: EeyoCommandCallback, device: BluetoothDevice) {
        var data7: ByteArray = data
        var num9 = 0
        try {
            when (type) {
                MOTOR_SETTING_MODE -> {
                    num9 = 14501
                }
                MOTOR_SETTING_ASSIST -> {
                    num9 = 14502
                }
                MOTOR_SETTING_REGEN -> {
                    num9 = 14503
                }
                MOTOR_SETTING_BOOST -> {
                    num9 = 14504
                }
                MOTOR_SETTING_THROTTLE -> {
                    num9 = 14505
                }
                MOTOR_SETTING_USERDATA -> {
                    num9 = 14506
                }
                MOTOR_SETTING_PACK_INFO -> {
                    num9 = 14507
                }
                MOTOR_SETTING_NEW_ASSIST_REGEN -> {
                    num9 = 14509
                }
                MOTOR_SETTING_SPEED_LIMIT -> {
                    num9 = 14510
                }
                MOTOR_SETTING_RESET_HISTORY -> {
                    num9 = 14511
                }
                MOTOR_SETTING_PWM_FREQUENCY -> {
                    num9 = 14512
                }
                else -> {
                    EeyoLog.w(WHEEL_RESPONSE, "parseSetMotorSettingResult: skip (type = $type, no match case)")
                    return
                }
            }
            // An 8-byte reply leaves data empty, so data7[0] throws and is logged without a
            // callback.
            if (data7[0].toInt() == 0) {
                callback.onSetEeyoDataValue(device, num9, 0)
            } else {
                callback.onSetEeyoDataValue(device, num9, 1)
            }
        } catch (e: Exception) {
            EeyoLog.e(WHEEL_RESPONSE, "parseSetMotorSettingResult: exception = " + EeyoLog.getStackTrace(e))
        }
    }

    /**
     * Same 0/1 reduction for ECU settings, with codes 17003 to 17007, 17016 and 17017.
     */
    private fun parseEcuSetSettingRes(type: Int, data: ByteArray, callback: EeyoCommandCallback, device: BluetoothDevice) {
        val data8 = data

        try {
            var num10 = 0
            when (type) {
                ECU_SET_USER_ID -> {
                    num10 = 17017
                }
                ECU_SET_LOG_CONFIG -> {
                    num10 = 17003
                }
                ECU_SET_IDLE_SECONDS_TO_AUTO_LOCK -> {
                    num10 = 17004
                }
                ECU_SET_GPIO_NUMBER -> {
                    num10 = 17005
                }
                ECU_SET_PROXIMITY_ON_OFF -> {
                    num10 = 17006
                }
                ECU_SET_RX_BOARD_UART_ON_OFF -> {
                    num10 = 17007
                }
                ECU_SET_3PHASE_LOCKER_DISABLE -> {
                    num10 = 17016
                }
                else -> {
                    EeyoLog.w(WHEEL_RESPONSE, "parseEcuSetSettingRes: skip (type = $type, no match case)")
                    return
                }
            }

            if (data8[0].toInt() == 0) {
                callback.onSetEeyoDataValue(device, num10, 0)
            } else {
                callback.onSetEeyoDataValue(device, num10, 1)
            }
        } catch (e: Exception) {
            EeyoLog.e(WHEEL_RESPONSE, "parseEcuSetSettingRes: exception = " + EeyoLog.getStackTrace(e))
        }
    }


    private fun parseChallengeResponseRes(data: ByteArray, callback: EeyoCommandCallback, device: BluetoothDevice) {
        try {
            // Unlike the set results, the status is the raw first byte, unreduced and signed, and
            // the full payload is passed as well.
            callback.onEeyoCommand(device, 1006, data[0].toInt(), data, null)
        } catch (e: Exception) {
            EeyoLog.e(WHEEL_RESPONSE, "parseChallengeResponseRes: exception = " + EeyoLog.getStackTrace(e))
        }
    }

    private fun parseGetErrorCodeRes(type: Int, data: ByteArray, callback: EeyoCommandCallback, device: BluetoothDevice) {
        try {
            // type is always 0 here and is not used; the whole payload from byte 6 onward is
            // handed over.
            callback.onGetErrorCode(device, data)
        } catch (e: Exception) {
            EeyoLog.e(WHEEL_RESPONSE, "parseGetErrorCodeResult: exception = " + EeyoLog.getStackTrace(e))
        }
    }

    // SHA-256 over securityKey + randomNum + SecurityKeyUtil.lastPart
    private fun parseChallengeData(randomNum: ByteArray, securityKey: ByteArray): ByteArray {
        // The input is the key bytes, then the challenge bytes, then SecurityKeyUtil.lastPart,
        // with no separators, so a change in any part's length shifts the whole hash input.
        val bufferBytes = ByteArray(securityKey.size + randomNum.size + SecurityKeyUtil.lastPart.size)
        val md: MessageDigest
        var messageDigestBuffer = ByteArray(64)
        try {
            System.arraycopy(securityKey, 0, bufferBytes, 0, securityKey.size)
            System.arraycopy(randomNum, 0, bufferBytes, securityKey.size, randomNum.size)
            System.arraycopy(SecurityKeyUtil.lastPart, 0, bufferBytes, securityKey.size + randomNum.size, SecurityKeyUtil.lastPart.size)
            // SHA-256 gives 32 bytes whatever the input size, replacing the 64-byte initial
            // buffer.
            md = MessageDigest.getInstance("SHA-256")
            messageDigestBuffer = md.digest(bufferBytes)
        } catch (e: Exception) {
            EeyoLog.e(WHEEL_RESPONSE, "parseChallengeData: exception = " + EeyoLog.getStackTrace(e))
            return bufferBytes
        }
        try {
            // Runs after the digest has been taken, so a failure here only logs and the digest is
            // still returned.
            md.reset()
        } catch (e: Exception) {
            EeyoLog.e(WHEEL_RESPONSE, "parseChallengeData: exception = " + EeyoLog.getStackTrace(e))
        }
        return messageDigestBuffer
    }

    /**
     * Under 4 bytes, reads the first two as an unsigned 16-bit value (0..65535); otherwise reads
     * the first four as a signed 32-bit value and ignores the rest. A 1-byte or empty array throws
     * BufferUnderflowException, which the calling parser catches.
     */
    private fun toLittleEndianInt(num: ByteArray): Int {
        return if (num.size < 4) {
            val bb: ByteBuffer = ByteBuffer.wrap(num).order(ByteOrder.LITTLE_ENDIAN)
            bb.getShort().toInt() and 0xFFFF
        } else {
            val bb: ByteBuffer = ByteBuffer.wrap(num).order(ByteOrder.LITTLE_ENDIAN)
            bb.getInt()
        }
    }

}
