/*
 * Collects integer command identifiers as constants, mostly a base value plus a small offset,
 * grouped by area such as remote control, ECU, battery and motor. They are plain Ints in one
 * object, so nothing here stops two names from sharing a value, and a new constant should be
 * checked against the ranges already in use.
 */
package galmetia.com.smartwheelsdk

object EeyoCommand {

    /**
     * Remote control identifiers are this base plus an offset, so WHEEL_OFF is 1001 and
     * REMOTE_CONTROL_RESULT is 1006.
     */
    const val REMOTE_CONTROL_BASE = 1000
    const val WHEEL_OFF = REMOTE_CONTROL_BASE + 1
    const val WHEEL_ON = REMOTE_CONTROL_BASE + 2
    const val EMERGENCY_SHUTDOWN = REMOTE_CONTROL_BASE + 3
    const val QUIT_EMERGENCY = REMOTE_CONTROL_BASE + 4
    /**
     * Written as the literal 666, not as an offset, so changing REMOTE_CONTROL_BASE leaves it
     * untouched.
     */
    const val SYSTEM_REBOOT = 666
    const val REMOTE_CONTROL_RESULT = REMOTE_CONTROL_BASE + 6
    const val CERTIFICATION = REMOTE_CONTROL_BASE + 5

/* App actions */
    const val APP_ACTION_BASE = 100
    /**
     * Evaluates to 101.
     */
    const val GO = APP_ACTION_BASE + 1

/* Device status */
    const val BLE_STATE = 2000
    /**
     * Evaluates to 2001, and BLE_DISCONNECTED to 2002.
     */
    const val BLE_CONNECTED = BLE_STATE + 1
    const val BLE_DISCONNECTED = BLE_STATE + 2

/* RTC */
    const val RTC = 1601

/* Random Number */
    const val PROVIDE_RANDOM_NUMBER = 1801

/* Security Key */
    const val SET_SECURITY_KEY = 1802

/* Temporary Key */
    const val SET_TEMP_KEY = 1803

/* query error code */
    const val QUERY_ERROR_CODE = 2001

/* data transfer */
    const val DATA_TRANSFER    =  1901

/* General Alert */
    const val GENERAL_ALERT    = 15001

/* ECU */
    //    getters
    const val ECU_GET_BASE = 11000
    /**
     * Getters run from 11001 to 11009, one per offset.
     */
    const val ECU_CURRENT_STATUS = ECU_GET_BASE + 1
    const val ECU_FIRMWARE_VERSION = ECU_GET_BASE + 2
    const val ECU_BOOT_OR_APP_MODE = ECU_GET_BASE + 3
    const val ECU_LOG_CONFIG = ECU_GET_BASE + 4
    const val ECU_RSSI_VALUE = ECU_GET_BASE + 5
    const val ECU_PROXIMITY_ENABLE = ECU_GET_BASE + 6
    const val ECU_AUTO_LOCK_SECONDS = ECU_GET_BASE + 7
    const val ECU_RX_BOARD_UART_ENABLE = ECU_GET_BASE + 8
    const val ECU_PAIRING_STATUS = ECU_GET_BASE + 9
    //    setters
    const val ECU_SET_SETTING_BASE = 17000
    /**
     * Setters use offsets 3 to 7, 16 and 17, and the last two are declared in reverse order:
     * ECU_SET_USER_ID is 17017 and ECU_SET_LOCKER_DISABLE is 17016.
     */
    const val ECU_SET_LOG_CONFIG = ECU_SET_SETTING_BASE + 3
    const val ECU_SET_IDLE_SECONDS_TO_AUTO_LOCK = ECU_SET_SETTING_BASE + 4
    const val ECU_SET_GPIO_NUMBER_AND_LEVEL = ECU_SET_SETTING_BASE + 5
    const val ECU_SET_PROXIMITY_ON_OFF = ECU_SET_SETTING_BASE + 6
    const val ECU_SET_RX_BOARD_UART = ECU_SET_SETTING_BASE + 7
    const val ECU_SET_USER_ID = ECU_SET_SETTING_BASE + 17
    const val ECU_SET_LOCKER_DISABLE = ECU_SET_SETTING_BASE + 16
    /* get */
    const val ECU_IDLE_SECOND_TO_AUTO_LOCK = 1702
    /**
     * Together with ECU_IDLE_SECOND_TO_AUTO_LOCK, these are the literals 1702 to 1705 and follow
     * no base constant.
     */
    const val ECU_GPIO_NUMBER_AND_LEVLE = 1703
    const val ECU_PROXIMITY_ON_OFF = 1704
    const val ECU_RX_BOARD_UART_ON_OFF = 1705

/* FOTA */
    const val FOTA_DL_VALIDATE = 16001
    const val FOTA_DL = 16002

/* BMS */
    //    getters
    const val BATTERY_GET_BASE = 12000
    /**
     * These are literals, not offsets from BATTERY_GET_BASE, and are declared out of order as
     * 12001, 12005, 12003 and 12004; no constant here has the value 12002.
     */
    const val BATTERY_LEVEL = 12001
    const val CHARGING_STATE = 12005
    const val BATTERY_VOLTAGE = 12003
    const val BATTERY_TEMP = 12004

/* MCU */
    //    getters
    const val MOTOR_GET_BASE = 13000
    /**
     * Motor getters are MOTOR_GET_BASE plus 1 or plus 3 to 10, so MOTOR_RPM is 13003 and
     * MOTOR_PACK_INFO is 13010.
     */
    const val MOTOR_CURRENT_MODE = MOTOR_GET_BASE + 1
    const val MOTOR_RPM = MOTOR_GET_BASE + 3
    const val MOTOR_ASSIST_TORQUE = MOTOR_GET_BASE + 4
    const val MOTOR_RIDING_INFO = MOTOR_GET_BASE + 5

    const val MOTOR_BOOST_STATUS = MOTOR_GET_BASE + 6
    /**
     * These four values, -1 to 2, lie outside every command range here and are named as states of
     * MOTOR_BOOST_STATUS.
     */
    const val BOOST_STATUS_UNKNOWN = -1
    const val BOOST_STATUS_UNABLE = 0
    const val BOOST_STATUS_IN_BOOST = 1
    const val BOOST_STATUS_READY = 2

    const val MOTOR_REGEN_STATUS = MOTOR_GET_BASE + 7
    const val MOTOR_TEMPERATURE = MOTOR_GET_BASE + 8
    const val MOTOR_GET_ASSIST_REGEN_LEVEL = MOTOR_GET_BASE + 9
    const val MOTOR_PACK_INFO = MOTOR_GET_BASE + 10
    //    settings
    const val MOTOR_GET_SETTING_BASE = 14000
    /**
     * Setting getters run from 14001 to 14006.
     */
    const val MOTOR_GET_SETTING_MODE = MOTOR_GET_SETTING_BASE + 1
    const val MOTOR_GET_SETTING_ASSIST_PERCENTAGE = MOTOR_GET_SETTING_BASE + 2
    const val MOTOR_GET_SETTING_REGEN_PERCENTAGE = MOTOR_GET_SETTING_BASE + 3
    const val MOTOR_GET_SETTING_BOOST = MOTOR_GET_SETTING_BASE + 4
    const val MOTOR_GET_SETTING_THROTTLE = MOTOR_GET_SETTING_BASE + 5
    const val MOTOR_GET_SETTING_NEW_ASSIST_REGEN = MOTOR_GET_SETTING_BASE + 6
    /**
     * The setter block starts 500 above the getter block, so getter and setter share an offset:
     * MOTOR_GET_SETTING_MODE is 14001 and MOTOR_SET_SETTING_MODE is 14501. Setters continue up to
     * offset 12 with no matching getter.
     */
    const val MOTOR_SET_SETTING_BASE = 14500
    const val MOTOR_SET_SETTING_MODE = MOTOR_SET_SETTING_BASE + 1
    const val MOTOR_SET_SETTING_ASSIST_PERCENTAGE = MOTOR_SET_SETTING_BASE + 2
    const val MOTOR_SET_SETTING_REGEN_PERCENTAGE = MOTOR_SET_SETTING_BASE + 3
    const val MOTOR_SET_SETTING_BOOST = MOTOR_SET_SETTING_BASE + 4
    const val MOTOR_SET_SETTING_THROTTLE = MOTOR_SET_SETTING_BASE + 5
    const val MOTOR_SET_SETTING_USER_DATA = MOTOR_SET_SETTING_BASE + 6
    const val MOTOR_SET_SETTING_PACK_INFO = MOTOR_SET_SETTING_BASE + 7
    const val MOTOR_SET_SETTING_PACK_INFO_SERIAL = MOTOR_SET_SETTING_BASE + 8
    const val MOTOR_SET_SETTING_NEW_ASSIST_REGEN = MOTOR_SET_SETTING_BASE + 9
    const val MOTOR_SET_SETTING_SPEED_LIMIT = MOTOR_SET_SETTING_BASE + 10
    const val MOTOR_SET_SETTING_RESET_HISTORY = MOTOR_SET_SETTING_BASE + 11
    const val MOTOR_SET_SETTING_PWM_FREQUENCY = MOTOR_SET_SETTING_BASE + 12



    /**
     * Literals in the 30000 range, and TO_PAIR_MODE at 30001 is declared after the two larger
     * values.
     */
    const val ML_GET0 = 30002
    const val ML_GET1 = 30003
    const val TO_PAIR_MODE = 30001

    /* invalid id */
    const val UNKNOWN_ID = -1;

}
