/*
 * Keeps the app's settings and state in one private SharedPreferences file and exposes each entry
 * as a typed property whose getter reads the file and whose setter writes through save. init must
 * run first, because every accessor uses sharedPref. Enums are stored by name or string form,
 * objects as JSON, and the email, token and wheel device keys go through EncryptManager, falling
 * back to plain text when encryption returns null. Three caches mirror persisted data: mTokenData,
 * wheelList and wheelKeyDataList. cleanAllPreference resets these caches and empties the file. A
 * weak reference to the current RootActivity is also held here.
 */
package com.galmetia.smartwheel.model

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.data.entities.DailyRideRecord
import com.galmetia.smartwheel.data.entities.RidingSession
import com.galmetia.smartwheel.data.enums.AppDarkMode
import com.galmetia.smartwheel.data.enums.AutoLock
import com.galmetia.smartwheel.data.enums.DashboardOption
import com.galmetia.smartwheel.data.enums.FotaFailedReason
import com.galmetia.smartwheel.data.enums.LockOption
import com.galmetia.smartwheel.data.enums.MeasureUnit
import com.galmetia.smartwheel.data.enums.MotorMode
import com.galmetia.smartwheel.data.enums.MotorVolume
import com.galmetia.smartwheel.data.enums.QuestionType
import com.galmetia.smartwheel.data.enums.UsingRegion
import com.galmetia.smartwheel.helper.EncryptManager
import com.galmetia.smartwheel.helper.JsonUtils
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.webapi.model.TokenData
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * <p>A singleton class storing configurations and states of the application.</p>
 * <p>Call [Config.init] to initialize before use.</p>
 */
object Config {

    /**
     * Log tag used by every L call in this object.
     */
    private const val TAG = "Config"

    /**
     * Name of the single preferences file that holds every key below; cleanAllPreference empties
     * all of it at once.
     */
    private const val PREFS_SETTINGS = "Settings"

    /**
     * Holds the current wheel as JSON; clearCurrentWheel and a null currentWheel both store an
     * empty string here.
     */
    private const val PREF_WHEEL_DATA = "AppSettings_Wheel_Data"
    /**
     * This is the only key constant that is not private, so code outside this object can refer to
     * it.
     */
    const val PREF_ECU_FW_VERSION = "AppSettings_ECU_FWVersion"
    private const val PREF_ENABLE_DASHBOARD_STATE = "AppSettings_ENABLE_DASHBOARD_STATE"
    private const val PREF_DASHBOARD_LEFT = "AppSettings_DASHBOAR_LEFT"
    private const val PREF_DASHBOARD_CENTER = "AppSettings_DASHBOARD_CENTER"
    private const val PREF_DASHBOARD_RIGHT = "AppSettings_DASHBOAR_RIGHT"
    private const val PREF_ALWAYS_APP_UPDATE = "AppSettings_ALWAYS_APP_UPDATE"
    private const val PREF_ALWAYS_FOTA_UPDATE = "AppSettings_ALWAYS_FOTA_UPDATE"
    private const val PREF_ALWAYS_CHARGING_REMINDER = "AppSettings_ALWAYS_CHARGING_REMINDER"
    private const val PREF_NEED_SYNC_PROFILE = "AppSettings_Need_Sync_Profile"
    private const val PREF_NEED_SYNC_USER_SETTINGS = "UserSettings_Need_Sync_UserSettings"
    private const val PREF_NEED_TO_HANDLE_CRITICAL_ERROR = "Need_To_Handle_Critical_Error"
    private const val PREF_NEED_CHECK_FOTA_SUCCESS = "AppSettings_Need_Check_Fota_Success"
    private const val PREF_SHOW_FOTA_SUCCESS = "AppSettings_Show_Success"
    private const val PREF_LAST_CHECK_FOTA_UPDATE = "AppSettings_LAST_CHECK_FOTA_UPDATE"
    private const val PREF_LAST_CHECK_APP_UPDATE = "AppSettings_LAST_CHECK_APP_UPDATE"
    private const val PREF_MAIN_URL = "AppSettings_Main_Url"
    private const val PREF_STORE_URL = "AppSettings_Store_Url"
    /**
     * The stored key string differs from the constant's name; eeyoWheelOff reads it with a default
     * of true.
     */
    private const val PREF_EEYO_WHEEL_OFF = "AppSettings_isWheelLocked"
    private const val PREF_USER_PROFILE = "AppSettings_User_Profile"
    private const val PREF_CELLULAR_DATA = "AppSettings_Cellular_Data"
    private const val PREF_FOTA_FAILED_REASON = "AppSettings_FOTA_FAILED_REASON"
    private const val PREF_RIDING_DATA_COLLECTION = "AppSettings_Riding_Data_Collection"
    private const val PREF_EULA_AGREED = "AppSettings_IsEulaAgreed"
    private const val PREF_AGREE_EXPERIENCE_OPTIMIZATION = "AppSettings_Agree_Experience_Optimization"
    private const val PREF_FROM_EO_TO_WEIGHT_HEIGHT = "AppSettings_From_EO_To_Weight_Height"
    private const val PREF_PHYSICAL_ATTRIBUTES = "AppSettings_Physical_Attributes"
    /**
     * Holds a string set with one WheelData JSON per entry, written by setWheelList and read by
     * wheelList_2.
     */
    private const val PREF_WHEEL_LIST = "AppSettings_Wheel_List"
    /**
     * Holds a string set with one WheelKeyData JSON per wheel, rewritten in full by
     * setWheelKeyData on every key change.
     */
    private const val PREF_CHANGE_KEY_DATA = "AppSettings_Change_Key_Data"
    private const val PREF_SET_FOTA_CHECKUPDATE = "AppSettings_Set_Fota_checkupdate"
    private const val PREF_REGISTERED_EMAIL = "AppSettings_Registered_Email"
    private const val PREF_PAIRING_COMPLETED = "AppSettings_PairingCompleted"
    private const val PREF_PAIRING_START_OVER = "AppSettings_PairingStartOver"

    /**
     * Holds a DailyRideRecord as JSON; the next key holds a RidingSession as JSON.
     */
    private const val PREF_DAILY_RIDE_DATA = "pref_daily_ride_data"
    private const val PREF_CURRENT_RIDE_DATA = "pref_current_ride_data"

    private const val PREF_QUESTION_TYPE = "pref_question_type"
    private const val PREF_GLOBAL_LOGIN_SERVICE = "global_login_service"
    private const val PREF_MY_GGR_HOST = "my_ggr_host"
    private const val PREF_EMAIL = "UserSettings_Email"
    private const val PREF_TOKEN_DATA = "UserSettings_TokenData"
    private const val PREF_TOKEN_EXPIRESTIME = "UserSettings_Token_ExpiresTime"

    private const val PREF_MEASURE_UNIT = "Measure_Unit"
    private const val PREF_MOTOR_MODE = "Motor_Mode"
    private const val PREF_MOTOR_VOLUME = "Motor_Volume"
    private const val PREF_USING_REGION = "Using_Region"

    private const val PREF_LOCK_OPTION = "Lock_Option"
    private const val PREF_AUTO_LOCK = "Auto_Lock"

    /**
     * The distance upload cache and total distance below are stored as Int, so fractional values
     * cannot be kept.
     */
    private const val PREF_DISTANCE_UPLOAD_CACHE = "pref_distance_upload_cache"
    private const val PREF_TOTAL_DISTANCE = "UserSettings_Total_Distance"
    private const val PREF_SPEED_LIMITATION_COUNT = "Speed_limitation_count"
    private const val PREF_LAST_RAW_BATTERY = "last_raw_battery"

    private const val PREF_DARK_MODE = "Dark_Mode"
    private const val PREF_BATTERY_NOTIFY_COUNT = "battery_notify_count"
    private const val PREF_BATTERY_ALARM_TIMESTAMP = "battery_alarm_timestamp"
    private const val PREF_DISCONNECT_TIMESTAMP = "disconnect_timestamp"
    private const val PREF_CHARGING_REMIND_TRIGGERED = "charging_remind_triggered"

    private const val PREF_DEBUG_SERVICE_HOST = "Debug_service_host"

    private const val PREF_WHEEL_FIRST_CONNECTED = "pref_wheel_first_connected"

    /**
     * Assigned only in init; reading any property before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sharedPref: SharedPreferences

    /**
     * A weak reference, so holding the activity in this long-lived object does not keep it from
     * being garbage collected.
     */
    private var activityRef: WeakReference<RootActivity>? = null

    /**
     * In-memory wheel set, null until init fills it from the persisted list; getWheelList hands
     * out this same instance.
     */
    private var wheelList: HashSet<WheelData>? = null
    /**
     * Decoded token cache: tokenData fills it lazily, setTokenData replaces it, and
     * cleanAllPreference nulls it.
     */
    private var mTokenData: TokenData? = null
    /**
     * Set only at the end of init, so a second init call does nothing.
     */
    private var isInitialized = false

    /**
     * Key data per wheel, keyed by bleName. ConcurrentHashMap allows reads and writes from several
     * threads, and every change is followed by a full rewrite of the persisted set.
     */
    private val wheelKeyDataList = ConcurrentHashMap<String, WheelKeyData>()

    private var navigationBarHeight = 0
    fun setNavigationBarHeight(height: Int) { navigationBarHeight = height }
    /**
     * Filled once in init from the platform dimension resource; stays 0 when that resource cannot
     * be found.
     */
    private var statusBarHeight = 0

    //region init
    fun init(context: Context) {
        // Because of this early return, a context passed to a later call is ignored.
        if (isInitialized) return

        // The run block evaluates to the pixel height, or to 0 when the resource id is missing.
        statusBarHeight = kotlin.run {
            val resources = context.resources
            // Get status bar height to avoid incorrect hit detection in setup page.
            val resourceId = resources?.getIdentifier(STATUS_BAR_HEIGHT, "dimen", "android") ?: 0
            // getIdentifier returns 0 for a missing resource, so only a positive id is resolved; a
            // null resources object also yields 0.
            if (resourceId > 0) resources?.getDimensionPixelSize(resourceId) ?: 0
            else {
                L.e(TAG, "Cannot get $STATUS_BAR_HEIGHT, may cause incorrect hit detection in setup page.")
                0
            }
        }

        // Must be assigned before the two lines below, because wheelList_2 and loadWheelKeyData
        // both read from sharedPref.
        sharedPref = context.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE)

        // The in-memory wheel list starts from the persisted set, so a failed download can fall
        // back to it.
        wheelList = HashSet(wheelList_2.asList())
        // Fills the concurrent map from the persisted key-data set, so change-key results and
        // device keys survive restarts.
        loadWheelKeyData(wheelKeyDataList)

        // Set last, so if an earlier step throws the flag stays false and a later init call runs
        // the whole setup again.
        isInitialized = true
    }

    /**
     * Clears the referent and then drops the reference, so activity returns null until setActivity
     * is called again.
     */
    fun releaseActivity() {
        activityRef?.clear()
        activityRef = null
    }

    /**
     * Stores an empty string rather than removing the key, the same value the currentWheel setter
     * writes for null.
     */
    fun clearCurrentWheel() {
        save(PREF_WHEEL_DATA, "")
    }

    /**
     * Replaces any earlier reference; only the most recently set activity is reachable.
     */
    fun setActivity(activity: RootActivity) {
        activityRef = WeakReference(activity)
    }

    /**
     * Null after releaseActivity, before setActivity, or once the activity has been collected.
     */
    val activity: RootActivity?
        get() {
            return activityRef?.get()
        }
    /**
     * The JVM name is changed so this function does not clash in bytecode with the property's
     * generated getActivity getter. The other Alias functions in this object follow the same
     * pattern and only delegate to their property.
     */
    @JvmName("getActivityAlias") fun getActivity() = activity

    /**
     * Clean all existing preference
     */
    fun cleanAllPreference() {
        L.d(TAG, "cleanAllPreference")

        mTokenData = null
        // Only the token cache, the in-memory wheel list and the key map are reset here. The
        // activity reference and isInitialized stay as they are.
        wheelList?.clear()
        wheelKeyDataList.clear()

        // clear removes every key in this file, including the encrypted email and token. apply
        // updates the in-memory preferences at once and writes to disk asynchronously.
        sharedPref.edit().run {
            clear()
            apply()
        }
    }

    /**
     * Since every write in this object goes through this one file, a registered listener is
     * notified for every key that any setter changes.
     */
    fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        sharedPref.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        sharedPref.unregisterOnSharedPreferenceChangeListener(listener)
    }
    //endregion

    //region auth data
    /**
     * Validate the user data has logged in.
     */
    val isValidAuthData: Boolean
        get() = !TextUtils.isEmpty(email)

    var email: String
        get() {
            // Uses an empty string when the key is absent, so the decrypt step is skipped and ""
            // is returned.
            var rv = sharedPref.getString(PREF_EMAIL, "") ?: ""
            L.d(TAG, "getEmail() encrypted: $rv")
            if (!TextUtils.isEmpty(rv)) {
                // If decrypt returns null, the stored text is returned as it is, which covers an
                // email that the setter saved unencrypted.
                rv = EncryptManager.getInstance().decrypt(rv) ?: rv
            }
            return rv
        }
        set(email) {
            val editor = sharedPref.edit()
            // When encrypt returns null, the plain email is stored instead; the getter handles
            // both forms through its decrypt fallback.
            val enc = EncryptManager.getInstance().encrypt(email)
            if (enc != null) {
                L.d(TAG, "setEmail() encrypted $enc")
                editor.putString(PREF_EMAIL, enc)
            } else {
                L.d(TAG, "setEmail() not encrypted $email")
                editor.putString(PREF_EMAIL, email)
            }
            editor.apply()
        }

    var registeredEmail: String?
        get() {
            // Stored without encryption; returns null when never set, and setting null removes the
            // key through edit.
            return sharedPref.getString(PREF_REGISTERED_EMAIL, null)
        }
        set(email) {
            save(PREF_REGISTERED_EMAIL, email)
        }

    val tokenData: TokenData?
        get() {
            // The preferences are read only while the cache is empty. After that, the cached
            // object is returned until setTokenData replaces it or cleanAllPreference clears it.
            if (mTokenData == null) {
                val json: String? = sharedPref.getString(PREF_TOKEN_DATA, null)
                // A non-empty value is decrypted before parsing; a null or empty value is passed
                // to fromJson unchanged.
                mTokenData = if (json != null && !TextUtils.isEmpty(json)) {
                    val tempToken = EncryptManager.getInstance().decrypt(json)
                    TokenData.fromJson(tempToken)
                } else {
                    TokenData.fromJson(json)
                }
            }
            return mTokenData
        }
    @JvmName("getTokenDataAlias") fun getTokenData() = tokenData

    fun setTokenData(tokenData: String) {
        val editor = sharedPref.edit()
        val enc = EncryptManager.getInstance().encrypt(tokenData)
        // The cache is updated from the plain JSON before the write is applied, so tokenData
        // returns the new token right away.
        mTokenData = TokenData.fromJson(tokenData)
        if (enc != null) {
            L.d(TAG, "setTokenData() encrypted $enc")
            editor.putString(PREF_TOKEN_DATA, enc)
        } else {
            L.d(TAG, "setTokenData() not encrypted")
            editor.putString(PREF_TOKEN_DATA, tokenData)
        }
        editor.apply()
    }

    /**
     * Returns 0 when no expiry has been saved.
     */
    var tokenExpiresTime: Long
        get() = sharedPref.getLong(PREF_TOKEN_EXPIRESTIME, 0)
        set(time) {
            save(PREF_TOKEN_EXPIRESTIME, time)
        }

    var isPairingCompleted: Boolean
        get() {
            return sharedPref.getBoolean(PREF_PAIRING_COMPLETED, false)
        }
        set(completed) {
            save(PREF_PAIRING_COMPLETED, completed)
        }
    @JvmName("setPairingCompletedAlias") fun setPairingCompleted(completed: Boolean) { isPairingCompleted = completed }

    var isPairingStartOver: Boolean
        get() {
            // Defaults to true, so a fresh install or a cleared file starts pairing over.
            return sharedPref.getBoolean(PREF_PAIRING_START_OVER, true)
        }
        set(startOver) {
            save(PREF_PAIRING_START_OVER, startOver)
        }
    @JvmName("setPairingStartOverAlias") fun setPairingStartOver(startOver: Boolean) { isPairingStartOver = startOver }
    /**
     * Both isPairingStartOver and pairingStartOver would get the JVM setter name
     * setPairingStartOver. This annotation renames the second setter to avoid the clash, and
     * because the property only delegates, both names share one stored value. The other Prop
     * setters below work the same way.
     */
    @set:JvmName("setPairingStartOverProp")
    var pairingStartOver: Boolean get() = isPairingStartOver; set(value) { isPairingStartOver = value }

    var serviceHost: String
        get() {
            // The default applies when the key is absent; the elvis operator only satisfies
            // Kotlin, because getString returns a nullable String.
            return sharedPref.getString(PREF_DEBUG_SERVICE_HOST, "https://unknwn.host") ?: "https://unknwn.host"
        }
        set(host) {
            save(PREF_DEBUG_SERVICE_HOST, host)
        }
    @JvmName("getServiceHostAlias") fun getServiceHost() = serviceHost
    @JvmName("setServiceHostAlias") fun setServiceHost(host: String) { serviceHost = host }

    var mainUrl: String?
        get() {
            // Defaults to a page bundled in the app's assets when no URL has been saved.
            return sharedPref.getString(PREF_MAIN_URL, "file:///android_asset/index.html")
        }
        set(url) {
            save(PREF_MAIN_URL, url)
        }

    var storeUrl: String
        get() = sharedPref.getString(PREF_STORE_URL, "https://play.google.com/") ?: "https://play.google.com/"
        set(url) {
            save(PREF_STORE_URL, url)
        }

    /**
     * Read-only property; its value is changed through setGlobalLoginService below.
     */
    val globalLoginService: String
        get() {
            return sharedPref.getString(PREF_GLOBAL_LOGIN_SERVICE, "https://login-redirect.example/")
                ?: "https://login-redirect.example/"
        }

    fun setGlobalLoginService(host: String) {
        save(PREF_GLOBAL_LOGIN_SERVICE, host)
    }

    var myGGRHost: String
        get() {
            return sharedPref.getString(PREF_MY_GGR_HOST, "https://account.example/") ?: "https://account.example/"
        }
        set(host) {
            save(PREF_MY_GGR_HOST, host)
        }

    /**
     * Creates an entry for an unknown name or updates the existing one in place, then persists the
     * whole map. Any exception is printed and swallowed, so callers are never told that the write
     * failed.
     */
    fun setChangeKeyResult(name: String, result: Int) {
        try {
            var keyData = wheelKeyDataList[name]
            if (keyData == null) {
                keyData = WheelKeyData().apply {
                    bleName = name
                    changeKeyResult = result
                }
                wheelKeyDataList[name] = keyData
            } else {
                keyData.changeKeyResult = result
            }
            setWheelKeyData(wheelKeyDataList)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A null name, an unknown name or an exception all give 0.
     */
    fun getChangeKeyResult(name: String?): Int = if (name == null) 0 else try {
        wheelKeyDataList[name]?.changeKeyResult ?: 0
    } catch (e: Exception) {
        e.printStackTrace()
        0
    }

    fun setChangeKeyDeviceKey(name: String, key: String?) {
        try {
            L.d(TAG, "setChangeKeyDeviceKey set change key device key: name = $name")

            @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
            val enc = key?.let { EncryptManager.getInstance().encrypt(it) }

            // An existing entry is updated in place. Only when the name is absent does the elvis
            // branch build a new entry and put it into the map through also.
            wheelKeyDataList[name]?.apply { deviceKey = enc } ?: WheelKeyData().apply {
                bleName = name
                deviceKey = enc
            }.also { wheelKeyDataList[name] = it }

            setWheelKeyData(wheelKeyDataList)
        } catch (e: Exception) {
            L.e(TAG, "setChangeKeyDeviceKey: $e, ${Utils.getStackTrace(e)}")
        }
    }

    /**
     * Returns the decrypted device key. It returns null when there is no entry or stored key, when
     * decrypt returns null, or when an exception occurs.
     */
    fun getChangeKeyDeviceKey(name: String): String? = try {
        L.d(TAG, "getChangeKeyDeviceKey+$name")

        var k: String? = null
        val keyData = wheelKeyDataList[name]
        if (keyData?.deviceKey != null) {
            k = keyData.deviceKey?.let { EncryptManager.getInstance().decrypt(it) }
            if (k != null) {
                L.d(TAG, "getChangeKeyDeviceKey-")
            } else {
                L.w(TAG, "getChangeKeyDeviceKey-(null)")
            }
        } else {
            L.e(TAG, "getChangeKeyDeviceKey:skip (keyData or deviceKey is null)")
        }

        k
    } catch (e: Exception) {
        L.e(TAG, "getChangeKeyDeviceKey: $e, ${Utils.getStackTrace(e)}")
        null
    }
    //endregion

    //region ECU
    val fwVersionNumber: Int
        get() {
            // Example: "1.2.3" splits into 1, 2 and 3, giving 1*100 + 2*10 + 3 = 123; the default
            // "1.0.0" gives 100. At least three dot-separated integer parts are required,
            // otherwise indexing or toInt throws.
            val vs = ecuFWVersion.split('.')
            return vs[0].toInt() * 100 + vs[1].toInt() * 10 + vs[2].toInt()
        }
    @JvmName("getFwVersionNumberAlias") fun getFwVersionNumber() = fwVersionNumber

    /**
     * Defaults to "1.0.0" before any version has been saved.
     */
    var ecuFWVersion: String
        get() {
            return sharedPref.getString(PREF_ECU_FW_VERSION, "1.0.0") ?: "1.0.0"
        }
        set(fwVersion) {
            save(PREF_ECU_FW_VERSION, fwVersion)
        }
    //endregion
    @JvmName("getEcuFWVersionAlias") fun getEcuFWVersion() = ecuFWVersion

    //region data
    var isChargeRemindTriggered: Boolean
        get() {
            return sharedPref.getBoolean(PREF_CHARGING_REMIND_TRIGGERED, false)
        }
        set(triggered) {
            save(PREF_CHARGING_REMIND_TRIGGERED, triggered)
        }

    var distanceUploadCache: Int
        get() {
            return sharedPref.getInt(PREF_DISTANCE_UPLOAD_CACHE, 0)
        }
        set(distance) {
            save(PREF_DISTANCE_UPLOAD_CACHE, distance)
        }

    var totalDistance: Int
        get() {
            return sharedPref.getInt(PREF_TOTAL_DISTANCE, 0)
        }
        set(distance) {
            save(PREF_TOTAL_DISTANCE, distance)
        }

    var isRidingDataCollection: Boolean
        get() {
            return sharedPref.getBoolean(PREF_RIDING_DATA_COLLECTION, false)
        }
        set(ridingDataCollection) {
            save(PREF_RIDING_DATA_COLLECTION, ridingDataCollection)
        }
    @JvmName("isRidingDataCollectionAlias") fun isRidingDataCollection() = isRidingDataCollection

    var isEulaAgreed: Boolean
        get() {
            return sharedPref.getBoolean(PREF_EULA_AGREED, false)
        }
        set(agree) {
            save(PREF_EULA_AGREED, agree)
        }

    var isAgreedExperienceOptimization: Boolean
        get() {
            return sharedPref.getBoolean(PREF_AGREE_EXPERIENCE_OPTIMIZATION, false)
        }
        set(agreed) {
            save(PREF_AGREE_EXPERIENCE_OPTIMIZATION, agreed)
        }
    @set:JvmName("setAgreedExperienceOptimizationProp")
    var agreedExperienceOptimization: Boolean get() = isAgreedExperienceOptimization; set(value) { isAgreedExperienceOptimization = value }

    /**
     * Read-only property; its value is written through setFromEOToWeightHeight below.
     */
    val isFromEOToWeightHeight: Boolean
        get() {
            return sharedPref.getBoolean(PREF_FROM_EO_TO_WEIGHT_HEIGHT, false)
        }

    fun setFromEOToWeightHeight(isFrom: Boolean) {
        save(PREF_FROM_EO_TO_WEIGHT_HEIGHT, isFrom)
    }

    var measureUnit: MeasureUnit
        get() {
            // Stored by enum name. valueOf throws IllegalArgumentException if the stored text
            // matches no constant.
            return MeasureUnit.valueOf(
                sharedPref.getString(PREF_MEASURE_UNIT, MeasureUnit.METRIC.name) ?: MeasureUnit.METRIC.name
            )
        }
        set(unit) {
            save(PREF_MEASURE_UNIT, unit.name)
        }

    val isMetricUnit: Boolean
        get() = measureUnit == MeasureUnit.METRIC
    @JvmName("isMetricUnitAlias") fun isMetricUnit() = isMetricUnit


    /**
     * Derived from the stored lockOption, so it changes whenever that setting is saved.
     */
    val isLockEnable get() = lockOption == LockOption.ENABLE

    var motorMode: MotorMode
        get() {
            // Defaults to SPORT; the volume and region getters below default to PWM_10K and US in
            // the same way.
            return MotorMode.valueOf(sharedPref.getString(PREF_MOTOR_MODE, MotorMode.SPORT.name) ?: MotorMode.SPORT.name)
        }
        set(mode) {
            save(PREF_MOTOR_MODE, mode.name)
        }

    var motorVolume: MotorVolume
        get() {
            return MotorVolume.valueOf(
                sharedPref.getString(PREF_MOTOR_VOLUME, MotorVolume.PWM_10K.name) ?: MotorVolume.PWM_10K.name
            )
        }
        set(mv) {
            save(PREF_MOTOR_VOLUME, mv.name)
        }

    var usingRegion: UsingRegion
        get() {
            return UsingRegion.valueOf(sharedPref.getString(PREF_USING_REGION, UsingRegion.US.name) ?: UsingRegion.US.name)
        }
        set(region) {
            save(PREF_USING_REGION, region.name)
        }

    var isPhysicalAttributesAvailable: Boolean
        get() {
            return sharedPref.getBoolean(PREF_PHYSICAL_ATTRIBUTES, false)
        }
        set(isAvailable) {
            save(PREF_PHYSICAL_ATTRIBUTES, isAvailable)
        }

    var isProfileSyncNeeded: Boolean
        get() {
            return sharedPref.getBoolean(PREF_NEED_SYNC_PROFILE, false)
        }
        set(isNeedSyncProfile) {
            save(PREF_NEED_SYNC_PROFILE, isNeedSyncProfile)
        }
    @JvmName("isProfileSyncNeededAlias") fun isProfileSyncNeeded() = isProfileSyncNeeded
    @JvmName("setProfileSyncNeededAlias") fun setProfileSyncNeeded(needed: Boolean) { isProfileSyncNeeded = needed }
    @set:JvmName("setProfileSyncNeededProp")
    var profileSyncNeeded: Boolean get() = isProfileSyncNeeded; set(value) { isProfileSyncNeeded = value }

    var isNeedCheckFotaSuccess: Boolean
        get() {
            return sharedPref.getBoolean(PREF_NEED_CHECK_FOTA_SUCCESS, false)
        }
        set(isNeedCheckFotaSuccess) {
            save(PREF_NEED_CHECK_FOTA_SUCCESS, isNeedCheckFotaSuccess)
        }
    @set:JvmName("setNeedCheckFotaSuccessProp")
    var needCheckFotaSuccess: Boolean get() = isNeedCheckFotaSuccess; set(value) { isNeedCheckFotaSuccess = value }

    var isUserSettingsSyncNeeded: Boolean
        get() {
            return sharedPref.getBoolean(PREF_NEED_SYNC_USER_SETTINGS, false)
        }
        set(isNeedSyncUserSettings) {
            save(PREF_NEED_SYNC_USER_SETTINGS, isNeedSyncUserSettings)
        }
    @set:JvmName("setUserSettingsSyncNeededProp")
    var userSettingsSyncNeeded: Boolean get() = isUserSettingsSyncNeeded; set(value) { isUserSettingsSyncNeeded = value }

    var isShowFotaSuccess: Boolean
        get() {
            return sharedPref.getBoolean(PREF_SHOW_FOTA_SUCCESS, false)
        }
        set(isShowFotaSuccess) {
            save(PREF_SHOW_FOTA_SUCCESS, isShowFotaSuccess)
        }
    @set:JvmName("setShowFotaSuccessProp")
    var showFotaSuccess: Boolean get() = isShowFotaSuccess; set(value) { isShowFotaSuccess = value }

    var lastCheckFotaUpdate: Long
        get() {
            return sharedPref.getLong(PREF_LAST_CHECK_FOTA_UPDATE, 0)
        }
        set(lastCheckFotaUpdate) {
            save(PREF_LAST_CHECK_FOTA_UPDATE, lastCheckFotaUpdate)
        }

    var lastCheckAppUpdate: Long
        get() {
            return sharedPref.getLong(PREF_LAST_CHECK_APP_UPDATE, 0)
        }
        set(lastCheckAppUpdate) {
            save(PREF_LAST_CHECK_APP_UPDATE, lastCheckAppUpdate)
        }

    var fotaFailedReason: FotaFailedReason
        get() {
            return FotaFailedReason.valueOf(
                sharedPref.getString(PREF_FOTA_FAILED_REASON, FotaFailedReason.NONE.name) ?: FotaFailedReason.NONE.name
            )
        }
        set(state) {
            save(PREF_FOTA_FAILED_REASON, state.name)
        }

    var userProfile: UserProfile?
        get() {
            // The default is an empty string, the same value the setter stores for a null profile;
            // the result of parsing it is whatever JsonUtils.fromJson returns.
            return JsonUtils.fromJson<UserProfile>(sharedPref.getString(PREF_USER_PROFILE, ""), UserProfile::class.java)
        }
        set(profile) {
            save(PREF_USER_PROFILE, profile?.toJson() ?: "")
        }
    @JvmName("getUserProfileAlias") fun getUserProfile() = userProfile
    @JvmName("setUserProfileAlias") fun setUserProfile(profile: UserProfile?) { userProfile = profile }

    /**
     * When the key is absent, a freshly made session serialized to JSON serves as the default, so
     * a first read parses a new session. The !! throws if fromJson returns null.
     */
    var currentRide: RidingSession
        get() {
            return JsonUtils.fromJson<RidingSession>(
                sharedPref.getString(
                    PREF_CURRENT_RIDE_DATA, RidingSession.make().toJson()
                ), RidingSession::class.java
            )!!
        }
        set(ride) {
            save(PREF_CURRENT_RIDE_DATA, ride.toJson())
        }

    var dailyRide: DailyRideRecord
        get() {
            // Works like currentRide: a new record made by DailyRideRecord.make is the default,
            // and !! rejects a null parse result.
            return JsonUtils.fromJson<DailyRideRecord>(
                sharedPref.getString(
                    PREF_DAILY_RIDE_DATA,
                    DailyRideRecord.make().toJson(), // default
                ), DailyRideRecord::class.java
            )!!
        }
        set(ride) {
            save(PREF_DAILY_RIDE_DATA, ride.toJson())
        }

    var currentWheel: WheelData?
        get() {
            // Unlike the ride getters, a null parse result is passed through, so callers must
            // handle a missing wheel.
            return JsonUtils.fromJson<WheelData>(
                sharedPref.getString(
                    PREF_WHEEL_DATA, ""
                ), WheelData::class.java
            )
        }
        set(newWheelData) {
            save(PREF_WHEEL_DATA, newWheelData?.toJson() ?: "")
        }
    @JvmName("getCurrentWheelAlias") fun getCurrentWheel() = currentWheel

    fun isGDPR(): Boolean {
        // True when serviceHost contains "euro" in any letter case; for example, a host containing
        // "EURO" also matches.
        return serviceHost.contains("euro", ignoreCase = true)
    }

    var questionType: QuestionType
        get() {
            // Defaults to None; a stored name that matches no constant makes valueOf throw.
            val name = sharedPref.getString(PREF_QUESTION_TYPE, QuestionType.None.name)
            return QuestionType.valueOf(name ?: QuestionType.None.name)
        }
        set(type) {
            save(PREF_QUESTION_TYPE, type.name)
        }

    val urlRegister: String
        get() {
            val locale = Locale.getDefault()
            val lang = """${locale.language}-${locale.country}"""
            // The path is appended straight after myGGRHost, so the stored host must end with "/",
            // as the default does. With the default locale English (United States), lang becomes
            // "en-US"; a locale with no country gives "en-".
            return "${myGGRHost}register?pid=30000&return_to=https://app.example/sign_in&lang=$lang"
        }

    val urlForgotPassword: String
        get() {
            val locale = Locale.getDefault()
            val lang = """${locale.language}-${locale.country}"""
            return "${myGGRHost}forgot-password?pid=30000&return_to=https://app.example&lang=$lang"
        }

    val urlSendVerify: String
        get() {
            val locale = Locale.getDefault()
            val lang = """${locale.language}-${locale.country}"""
            return "${myGGRHost}send-verify?pid=30000&return_to=https://app.example&lang=$lang"
        }
    //endregion

    //region User settings
    var lockOption: LockOption
        get() {
            // Read with fromString and written with toString rather than name, so those two
            // functions must stay inverse to each other or a saved option will read back wrongly.
            val temp = sharedPref.getString(PREF_LOCK_OPTION, LockOption.DISABLE.name)
            return LockOption.fromString(temp ?: LockOption.DISABLE.name)
        }
        set(mode) {
            save(PREF_LOCK_OPTION, mode.toString())
        }

    var autoLockMode: AutoLock
        get() {
            // Same fromString and toString pairing as lockOption, with NEVER as the default.
            return AutoLock.fromString(sharedPref.getString(PREF_AUTO_LOCK, AutoLock.NEVER.name) ?: AutoLock.NEVER.name)
        }
        set(mode) {
            save(PREF_AUTO_LOCK, mode.toString())
        }
    @JvmName("getAutoLockModeAlias") fun getAutoLockMode() = autoLockMode
    @JvmName("setAutoLockModeAlias") fun setAutoLockMode(mode: AutoLock) { autoLockMode = mode }

    var dashboardLeft: DashboardOption
        get() {
            // The three dashboard slots default to DISTANCE (left), SPEED (center) and DURATION
            // (right), each stored by enum name.
            return DashboardOption.valueOf(
                sharedPref.getString(PREF_DASHBOARD_LEFT, DashboardOption.DISTANCE.name) ?: DashboardOption.DISTANCE.name
            )
        }
        set(display) {
            save(PREF_DASHBOARD_LEFT, display.name)
        }

    var dashboardCenter: DashboardOption
        get() {
            return DashboardOption.valueOf(
                sharedPref.getString(PREF_DASHBOARD_CENTER, DashboardOption.SPEED.name) ?: DashboardOption.SPEED.name
            )
        }
        set(display) {
            save(PREF_DASHBOARD_CENTER, display.name)
        }

    var dashboardRight: DashboardOption
        get() {
            return DashboardOption.valueOf(
                sharedPref.getString(PREF_DASHBOARD_RIGHT, DashboardOption.DURATION.name) ?: DashboardOption.DURATION.name
            )
        }
        set(display) {
            save(PREF_DASHBOARD_RIGHT, display.name)
        }

    var enableDashboardState: Boolean
        get() {
            return sharedPref.getBoolean(PREF_ENABLE_DASHBOARD_STATE, false)
        }
        set(enable) {
            save(PREF_ENABLE_DASHBOARD_STATE, enable)
        }

    var alwaysAppUpdate: Boolean
        get() {
            return sharedPref.getBoolean(PREF_ALWAYS_APP_UPDATE, false)
        }
        set(isAlways) {
            save(PREF_ALWAYS_APP_UPDATE, isAlways)
        }

    var alwaysFotaUpdate: Boolean
        get() {
            return sharedPref.getBoolean(PREF_ALWAYS_FOTA_UPDATE, false)
        }
        set(isAlways) {
            save(PREF_ALWAYS_FOTA_UPDATE, isAlways)
        }
    @JvmName("getAlwaysFotaUpdateAlias") fun getAlwaysFotaUpdate() = alwaysFotaUpdate

    var alwaysChargingReminder: Boolean
        get() {
            return sharedPref.getBoolean(PREF_ALWAYS_CHARGING_REMINDER, false)
        }
        set(isAlways) {
            save(PREF_ALWAYS_CHARGING_REMINDER, isAlways)
        }

    var eeyoWheelOff: Boolean
        get() {
            // Defaults to true, so the wheel counts as off until a value is saved.
            return sharedPref.getBoolean(PREF_EEYO_WHEEL_OFF, true)
        }
        set(isWheelOff) {
            save(PREF_EEYO_WHEEL_OFF, isWheelOff)
        }
    //endregion

    //region Util
    fun getWheelList(): HashSet<WheelData>? {
        // Returns the live cached set rather than a copy, so changes made by the caller alter the
        // in-memory list but are not persisted.
        return wheelList
    }

    /**
     * Replaces both the cached set and the persisted list. A null array leaves both empty. Wheels
     * with identical JSON collapse into one persisted entry.
     */
    fun setWheelList(wheelList: Array<WheelData>?) {
        this.wheelList?.clear()
        val hashSet = HashSet<String>()
        if (wheelList != null) {
            for (wheelData in wheelList) {
                this.wheelList?.add(wheelData)
                hashSet.add(wheelData.toJson())
            }
        }
        val editor = sharedPref.edit()
        editor.putStringSet(PREF_WHEEL_LIST, hashSet)
        editor.apply()
    }

    var speedLimitCount: Int
        get() {
            return sharedPref.getInt(PREF_SPEED_LIMITATION_COUNT, 0)
        }
        set(count) {
            save(PREF_SPEED_LIMITATION_COUNT, count)
        }

    var lastRawBattery: Int
        get() {
            return sharedPref.getInt(PREF_LAST_RAW_BATTERY, 0)
        }
        set(battery) {
            save(PREF_LAST_RAW_BATTERY, battery)
        }

    var fotaCheckUpdate: String?
        get() {
            // Defaults to an empty string; saving null removes the key, so the next read returns
            // "" again.
            return sharedPref.getString(PREF_SET_FOTA_CHECKUPDATE, "")
        }
        set(message) {
            save(PREF_SET_FOTA_CHECKUPDATE, message)
        }

    var appDarkMode: AppDarkMode
        get() {
            // Uses the same fromString and toString pairing as lockOption, with AUTO as the
            // default.
            return AppDarkMode.fromString(sharedPref.getString(PREF_DARK_MODE, AppDarkMode.AUTO.name) ?: AppDarkMode.AUTO.name)
        }
        set(mode) {
            save(PREF_DARK_MODE, mode.toString())
        }
    @JvmName("getAppDarkModeAlias") fun getAppDarkMode() = appDarkMode

    var batteryNotifyCount: Int
        get() {
            return sharedPref.getInt(PREF_BATTERY_NOTIFY_COUNT, 0)
        }
        set(count) {
            save(PREF_BATTERY_NOTIFY_COUNT, count)
        }

    var batteryAlarmTimestamp: Long
        get() {
            // When nothing has been saved, the default is the current time, so each read before
            // the first save returns a different value; disconnectTimestamp below behaves the same
            // way.
            return sharedPref.getLong(PREF_BATTERY_ALARM_TIMESTAMP, Date().time)
        }
        set(timestamp) {
            save(PREF_BATTERY_ALARM_TIMESTAMP, timestamp)
        }

    var disconnectTimestamp: Long
        get() {
            return sharedPref.getLong(PREF_DISCONNECT_TIMESTAMP, Date().time)
        }
        set(timestamp) {
            save(PREF_DISCONNECT_TIMESTAMP, timestamp)
        }

    var hasFirstConnected: Boolean
        get() {
            return sharedPref.getBoolean(PREF_WHEEL_FIRST_CONNECTED, false)
        }
        set(connected) {
            save(PREF_WHEEL_FIRST_CONNECTED, connected)
        }

    val wheelList_2: Array<WheelData>
        get() {
            // Rebuilt from the preferences on every call: entries that fail to parse are skipped,
            // a missing key gives an empty array, and the order follows the stored set.
            val list = ArrayList<WheelData>()
            val mHashSet = sharedPref.getStringSet(PREF_WHEEL_LIST, null)
            if (mHashSet != null) {
                for (s in mHashSet) {
                    JsonUtils.fromJson<WheelData>(s, WheelData::class.java)?.let {
                        list.add(it)
                    }
                }
            }
            return list.toTypedArray<WheelData>()
        }

    fun saveUserSettings(settings: UserSettings) {
        // Each assignment is its own save and apply, so a registered listener sees one change per
        // key rather than a single batch.
        autoLockMode = AutoLock.fromTime(settings.autoLock)
        isRidingDataCollection = settings.ridingDataConsent
        isPhysicalAttributesAvailable = settings.personalDataConsent
        isEulaAgreed = settings.eulaConsent
        measureUnit = MeasureUnit.fromValue(settings.unit)
        usingRegion = UsingRegion.fromRegion(settings.usingRegion)
        lockOption = if (settings.lockOption) LockOption.ENABLE else LockOption.DISABLE

        // The unit is copied into the stored profile only when a profile exists; with no profile,
        // null is written back and the stored value becomes an empty string.
        userProfile = userProfile?.copy(unit = settings.unit)
    }

    fun isUsingCellularData(): Boolean {
        // Defaults to true, so cellular data counts as allowed until the user turns it off.
        return sharedPref.getBoolean(PREF_CELLULAR_DATA, true)
    }

    fun setUsingCellularData(use: Boolean) {
        save(PREF_CELLULAR_DATA, use)
    }
    //endregion

    //region private functions
    private fun loadWheelKeyData(keyDataList: ConcurrentHashMap<String, WheelKeyData>) {
        val hashSet = sharedPref.getStringSet(PREF_CHANGE_KEY_DATA, null)
        // A missing or empty set loads nothing. Entries without a bleName are dropped, and a later
        // entry with the same bleName replaces an earlier one.
        if (hashSet != null && hashSet.size > 0) {
            for (s in hashSet) {
                JsonUtils.fromJson<WheelKeyData>(s, WheelKeyData::class.java)?.also { keyData ->
                    keyData.bleName?.let {
                        keyDataList.put(it, keyData)
                    }
                }
                // This log line runs once for every stored entry, not once after the loop.
                L.w(TAG, "load wheel key data done")
            }
        }
    }

    /**
     * Serializes every map value and replaces the whole stored set, so a removed map entry also
     * disappears from the preferences.
     */
    private fun setWheelKeyData(keyDataList: ConcurrentHashMap<String, WheelKeyData>) {
        val hashSet = HashSet<String>()
        for (entry in keyDataList.entries) hashSet.add(entry.value.toJson())
        sharedPref.edit().apply {
            putStringSet(PREF_CHANGE_KEY_DATA, hashSet)
            apply()
        }
    }

    /**
     * Only Int, Long, Float, Boolean and String can be written, and null removes the key. Any
     * other value reaches the else branch and throws IllegalArgumentException before anything is
     * put into the editor.
     */
    private fun edit(editor: SharedPreferences.Editor, key: String, value: Any?) = editor.apply {
        when (value) {
            null -> remove(key)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Float -> putFloat(key, value)
            is Boolean -> putBoolean(key, value)
            is String -> putString(key, value)
            else -> throw IllegalArgumentException("value type is not supported")
        }
    }

    /**
     * Every single-value setter in this object uses this helper, which opens one editor per value
     * and applies it asynchronously.
     */
    private fun save(key: String, value: Any?) {
        val editor = sharedPref.edit()
        edit(editor, key, value)
        editor.apply()
    }
    //endregion

    private const val STATUS_BAR_HEIGHT = "status_bar_height"
}
