/*
 * Gathers app-wide helpers behind one singleton: byte and Base64 conversion, token refresh with
 * forced logout, copying picked images into the cache, screen and locale queries, view fades, map
 * and store intents, and distance math. Most helpers are independent and read shared settings from
 * Config, which holds the token, wheel, unit and host values. getValidToken is the only stateful
 * path: it blocks on a network refresh under mRefreshTokenLock, writes the new token back into
 * Config, and on a fatal answer hands off to doLogoutInUi, which posts the logout to the main
 * looper. Because of that blocking call, getValidToken must run on a background thread.
 */
package com.galmetia.smartwheel.helper

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.util.Base64
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.di.ApplicationComponent
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.EeyoBehavior
import com.galmetia.smartwheel.utils.kmToMile
import com.galmetia.smartwheel.webapi.RetrofitClient
import com.galmetia.smartwheel.webapi.model.AuthPayload
import com.galmetia.smartwheel.webapi.model.TokenData
import com.google.android.gms.maps.model.LatLng
import org.joda.time.DateTime
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import javax.net.ssl.HttpsURLConnection

object Utils {
    private var TAG = "Utils"

    /**
     * Lookup table indexed by a nibble value 0..15, giving lowercase hex digits.
     */
    private val HEX_CHR_ARRAY = "0123456789abcdef".toCharArray()

    @JvmStatic
    fun bytesToHex(bytes: ByteArray?): String {

        if (bytes == null) {
            return ""
        }

        val chars = CharArray(bytes.size * 2)

        for (j in bytes.indices) {
            // Masking with 0xFF turns a signed byte such as -1 into 255, so it maps to "ff"
            // instead of a negative index.
            val v = bytes[j].toInt() and 0xFF
            chars[j * 2] = HEX_CHR_ARRAY[v ushr 4]
            chars[j * 2 + 1] = HEX_CHR_ARRAY[v and 0x0F]
        }

        return String(chars)
    }

    @JvmStatic
    fun base64ToByteArray(base64: String): ByteArray? {
        try {
            return Base64.decode(base64, Base64.DEFAULT)
        } catch (e: Exception) {
            L.e(TAG, "Failed to decode Base64 string to byte[]\n$e")
            return null
        }
    }

    @JvmStatic
    fun byteArrayToBase64(byteArray: ByteArray): String {
        return Base64.encodeToString(byteArray, 0, byteArray.size, Base64.DEFAULT)
    }

    @JvmStatic
    fun byteArrayToBase64NoWrap(byteArray: ByteArray): String {
        return Base64.encodeToString(byteArray, 0, byteArray.size, Base64.NO_WRAP)
    }

    @JvmStatic
    fun extractTempKey(tempKey: String): ByteArray {
        val id = Config.tokenData?.userId?.replace("-", "")?.toLowerCase(Locale.getDefault())
        val seed = Config.currentWheel?.wheelGUID?.replace("-", "")
        val salt = CipherUtil.compositeKey(seed, id)
        val iv = CipherUtil.compositeIV(id)
        return CipherUtil.decrypt(tempKey, salt, iv) ?: byteArrayOf()
    }

    /**
     * @return path if exists else null
     */
    @JvmStatic
    fun getImagePathFromUri(uri: Uri): String? {
        // File URIs are returned as their own path. Content URIs are copied into the external
        // cache and the copy's path is returned. A URI that is neither, or a copy that fails,
        // gives null.
        val uriStr = uri.toString()
        var path: String? = null
        if (uriStr.startsWith("file")) {
            path = uri.path
            return path
        }
        val uriAuth = uri.authority
        if (uriAuth != null) {
            var input: InputStream? = null

            try {
                input = App.context.contentResolver?.openInputStream(uri)
                if (input != null) {
                    path = createTemporaryFile(input).path
                }
            } catch (e: FileNotFoundException) {
                L.e(TAG, "file not found")
            } catch (e: IOException) {
                L.e(TAG, "IO exception")
            } finally {
                // Closes the source stream whether or not the copy succeeded.
                try {
                    input?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
        return path
    }

    @Throws(IOException::class)
    private fun createTemporaryFile(input: InputStream): File {
        val buf = ByteArray(8192)
        var len: Int
        // The name carries the current time in milliseconds.
        val fileName = "JPEG_" + Date().time + ".jpg"
        val cacheFile = File(App.context.externalCacheDir, fileName)
        val output = FileOutputStream(cacheFile)

        try {
            len = input.read(buf)
            while (len != -1) {
                output.write(buf, 0, len)
                len = input.read(buf)
            }
            output.flush()
        } catch (e: IOException) {
            try {
                output.close()
            } catch (ignored: IOException) {
            }
            cacheFile.delete()
            throw e
        }
        try {
            output.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return cacheFile
    }

    @JvmStatic
    fun getScreenHeight(context: Context?): Int {
        if (context == null) return 0
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(metrics)
        return metrics.heightPixels
    }

    @JvmStatic
    fun getScreenWidth(context: Context?): Int {
        if (context == null) return 0
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }

    @JvmStatic
    fun getStackTrace(ex: Throwable?): String? {
        var stack: String? = null
        try {
            if (ex == null) {
                return null
            }
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            ex.printStackTrace(pw)
            stack = sw.toString()
        } catch (e: Exception) {
            L.e(TAG, "EncryptMgr:getStackTrace:$e")
            e.printStackTrace()
        } catch (err: Error) {
            L.e(TAG, "EncryptMgr:getStackTrace:$err")
            err.printStackTrace()
        }
        return stack

    }

    /**
     * Ensures only one thread at a time reads, refreshes and stores the token, so concurrent
     * callers do not each send a refresh request.
     */
    private val mRefreshTokenLock = Any()

    @JvmStatic
    fun getValidToken(): TokenData? {
            if (Looper.myLooper() == Looper.getMainLooper()) { // throw exception if called in main thread
                throw IllegalStateException("getValidTokenOrDoLogout must not be called from the main thread.")
            }
            synchronized(mRefreshTokenLock) {
                var tokenData = Config.tokenData
                if (tokenData != null) {
                    if (tokenData.isAccessTokenExpired) {
                        try {
                            val resp = RetrofitClient.auth.refreshToken(AuthPayload.RefreshTokenInData(tokenData.access_token))
                                    .execute()
                            if (resp.isSuccessful) {
                                L.d(TAG, "refreshToken onSuccess > ")
                                // If a successful response has an empty body, tokenData becomes
                                // null and null is returned without logging out.
                                tokenData = resp.body()
                                if (tokenData != null) {
                                    // Expiry is stored as an absolute time; expires_in is in
                                    // seconds. Example: expires_in 3600 gives now + 3,600,000 ms.
                                    Config.tokenExpiresTime = DateTime.now().millis + tokenData.expires_in * 1000
                                    Config.setTokenData(tokenData.toJson())
                                }
                            } else when {
                                resp.code() == 4 || resp.code() == 401 -> {
                                    L.e(TAG, "getValidTokenOrDoLogout fatal to logout " + resp.code())
                                    doLogoutInUi()
                                    return null
                                }
                                else -> L.e(TAG, "getValidTokenOrDoLogout refreshToken " + resp.code())
                            }
                        } catch (e: Exception) {
                            // Exceptions are swallowed, so control falls through and returns the
                            // expired token.
                            L.e(TAG, "refreshToken onFailure > ${e.printStackTrace()}")
                        }
                    }
                    return tokenData
                } else {
                    L.e(TAG, "getValidTokenOrDoLogout tokenData is null 2")
                    doLogoutInUi()
                    return null
                }
            }
        }

    /**
     * Walks the tree with a stack rather than recursion. Only files are deleted; the directories,
     * including folder itself, stay in place, emptied. A null from listFiles, for a non-directory
     * or a read error, is skipped.
     */
    fun deleteAll(folder: File?) {
        if (folder == null) {
            return
        }

        val process = LinkedList<File>()
        process += folder

        val start = SystemClock.elapsedRealtime()
        while (process.size > 0) {
            val item = process.pop()
            val subs = item.listFiles()
            subs?.forEach { sub ->
                if (sub.isDirectory) {
                    process.push(sub)
                } else {
                    sub.delete()
                }
            }
        }
        val end = SystemClock.elapsedRealtime()

        L.w(TAG, "deleteAll ${end - start}")
    }

    fun dipToPixel(dip: Float): Float {
        // Scales by display density. Example: at density 2.0, 16 dp gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                App.context.resources?.displayMetrics)
    }

    fun doLogoutInUi() {
        L.d(TAG, "doLogoutInUi+")
        // Posting to the main looper lets background callers such as getValidToken trigger logout.
        // This method returns before the logout actually runs.
        Handler(App.context.mainLooper).post {
            EeyoBehavior.logout()
        }
        L.d(TAG, "doLogoutInUi-")
    }

    fun fadeInView(targetView: View) {
        val fadeIn = AnimationUtils.loadAnimation(App.context, android.R.anim.fade_in)
        // Fill-before applies the animation's starting alpha at once, so the view does not flash
        // at full opacity when made visible on the next line.
        fadeIn.setFillBefore(true)
        fadeIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {}
        })
        targetView.visibility = View.VISIBLE
        targetView.startAnimation(fadeIn)
    }

    @JvmOverloads
    fun fadeOutView(targetView: View, duration: Long = -1) {
        val fadeOut = AnimationUtils.loadAnimation(App.context, android.R.anim.fade_out)
        fadeOut.setFillBefore(true)
        if (duration > 0) {
            fadeOut.duration = duration
        }
        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                targetView.visibility = View.GONE
            }
        })
        targetView.startAnimation(fadeOut)
    }

    fun getCurrentLocale(context: Context?): String {
        val locale: Locale?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On N and later the first entry of the locale list is used.
            locale = context?.resources?.configuration?.locales?.get(0)
        } else {
            @Suppress("DEPRECATION")
            locale = context?.resources?.configuration?.locale
        }
        // Example: "en_US" becomes "en-US", and "zh_TW_#Hant" becomes "zh-TW" after take(5). A
        // null context makes locale null, whose toString is "null".
        val result = locale.toString().replace("_", "-")
        return result.take(5)
    }

    fun getDIComponent(context: Context): ApplicationComponent {
        // The cast succeeds only when the argument is the App instance itself, not an Activity or
        // another context.
        return (context as App).DIComponent
    }

    @JvmOverloads
    fun getDirection(context: Context, latitude: Double, longitude: Double, mode: String? = null) {
        // Locale.ENGLISH keeps the decimal point as '.'. Mode defaults to "d". NEW_TASK lets a
        // non-Activity context start the intent.
        val uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%1\$f,%2\$f&dirflg=%3\$s",
                latitude, longitude, mode ?: "d")
        L.w(TAG, "dir: $uri")
        val intent = Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    /**
     * Haversine great-circle distance. Example: two points one degree of latitude apart on one
     * meridian give c ≈ 0.017453 rad, so about 6378.137 × 0.017453 ≈ 111.3 km.
     */
    fun getDistance(startLat: Double, startLong: Double, endLat: Double, endLong: Double): Double {
        val radius = 6378137 // approximate Earth radius in meters
        val degToRad = Math.PI / 180
        val startLatRad = startLat * degToRad
        val endLatRad = endLat * degToRad

        val a = Math.pow(Math.sin((endLatRad - startLatRad) / 2), 2.0) +
                Math.cos(startLatRad) * Math.cos(endLatRad) *
                Math.pow(Math.sin((endLong * degToRad - startLong * degToRad) / 2), 2.0)
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))

        return radius / 1000.0 * c // kilometers
    }

    fun getDistanceByMeter(meter: Int): Double {
        // Example: 1500 m gives 1.5, returned as is for metric or converted through kmToMile
        // otherwise.
        var dist = meter.toDouble() / 1000 // unit of kilometer
        if (!Config.isMetricUnit) dist = kmToMile(dist)
        return dist
    }

    /**
     * Stores each returned service URL by its type. Unknown types are ignored, and any failure is
     * swallowed, so previous host values in Config stay in place.
     */
    suspend fun getGlobalService(username: String = "") {
        L.d(TAG, "getGlobalService > ENABLE_GLOBAL_LOGIN:true")
        try {
            val resp = RetrofitClient.global.getGlobalService("com.galmetia.smartwheel", username)
            resp.body()?.services?.forEach {
                L.d(TAG, "getGlobalService:onSuccess(), Service type: ${it.type}, url: ${it.url}")
                when (it.type) {
                    "SWX_APP" -> Config.serviceHost = it.url
                    "MY_GGR" -> Config.myGGRHost = it.url
                }
            }
        } catch (e: Exception) {
            L.e(TAG, "getGlobalService onFailure > ${getStackTrace(e)}")
        }
    }

    /**
     * @param context The context.
     * @return The image file under the external cache directory (not created on disk), or null if it could not be made.
     */
    fun getImageFile(context: Context): File? {
        // The timestamp has one-second resolution.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_$timeStamp"
        val imagePath = App.context.externalCacheDir
        var imageFile: File? = null
        try {
            imageFile = File(imagePath, "$imageFileName.jpg")
        } catch (e: IOException) {
            L.e(TAG, "can't have image file: $e")
        }
        return imageFile
    }

    /**
     * Gets the JSON data that describes a route between two LatLng objects.
     * @param origin The start location.
     * @param dest The end location.
     * @return The JSON data that describes the route.
     */
    @JvmOverloads
    fun getRoute(origin: LatLng, dest: LatLng, mode: String = "driving"): String? {
        return try {
            // Locale.US keeps '.' in the coordinates. The call blocks on network I/O, so it
            // belongs off the main thread. Any failure, including a non-success HTTP status
            // surfacing as an exception from getInputStream, gives null.
            val directionUrl = String.format(Locale.US,
                    "https://maps.googleapis.com/maps/api/directions/json?" +
                            "origin=%f,%f" +
                            "&destination=%f,%f" +
                            "&sensor=false" +
                            "&mode=%s",
                    origin.latitude, origin.longitude, dest.latitude, dest.longitude, mode)
            val directionUrlObj = URL(directionUrl)
            val con = directionUrlObj.openConnection() as HttpsURLConnection
            try {
                BufferedInputStream(con.inputStream).use { bis ->
                    val buf = ByteArray(4096)
                    val baos = ByteArrayOutputStream()
                    var len = bis.read(buf)
                    while (len > 0) {
                        baos.write(buf, 0, len)
                        len = bis.read(buf)
                    }
                    // Decodes the collected bytes with the platform default charset.
                    baos.toString()
                }
            } finally {
                // Disconnects after the body is read or reading fails.
                con.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    fun getSpannableString(value: String, unit: String): SpannableString {
        val text = "$value $unit"
        // The span starts at the separating space, so the space and the unit are drawn at half
        // size. Example: "12" and "km" give "12 km", with span 2..5 covering " km".
        val start = value.length
        val end = text.length
        val ss = SpannableString(text)
        ss.setSpan(RelativeSizeSpan(0.5f), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        return ss
    }

    fun getVersionCode(): Int {
        // Switches together with getVersionName on the same flag, so the code and the name stay
        // paired.
        return if (Config.alwaysAppUpdate) 10000 else 12110
    }

    fun getVersionName(): String {
        return if (Config.alwaysAppUpdate) "1.0.0.0.0" else "1.2.1.1.0"
    }

    /**
     * Real metrics cover the whole panel, while getMetrics excludes system decorations. A positive
     * gap in either dimension counts, so a side navigation bar in landscape is also detected.
     */
    fun hasSoftKeys(window: WindowManager): Boolean {
        val display = window.defaultDisplay

        val realDisplayMetrics = DisplayMetrics()
        display.getRealMetrics(realDisplayMetrics)

        //now, get the height and width from their metrics
        val realWidth = realDisplayMetrics.widthPixels
        val realHeight = realDisplayMetrics.heightPixels

        //Get the width and height of the screen, smaller padding
        val displayMetrics = DisplayMetrics()
        display.getMetrics(displayMetrics)

        //get the height and width of the display
        val displayHeight = displayMetrics.heightPixels
        val displayWidth = displayMetrics.widthPixels

        //calculate the different between the 2 metrics
        //any difference would indicate the presence of a soft key
        return realWidth - displayWidth > 0 || realHeight - displayHeight > 0
    }

    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun hideSoftInput(activity: Activity?) {
        if (activity == null) {
            return
        }
        val imm = activity.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Falls back to the decor view when nothing has focus, so a window token is always
        // available.
        val view = activity.currentFocus ?: activity.window.decorView
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun isBleEnabled(): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Devices without Bluetooth return a null adapter, which gives false.
        return adapter != null && adapter.isEnabled
    }

    fun navigateToPlayStore(ctx: Context) {
        // Tries the market: scheme first and falls back to the web URL only when no app can handle
        // it. The fallback launch is not guarded.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galmetia.smartwheel"))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            ctx.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.galmetia.smartwheel"))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            ctx.startActivity(intent)
        }
    }

    fun openWifiSettings(context: Context?) {
        if (context == null) {
            return
        }
        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    fun replaceUnicodeSpace(s: String): String {
        return s.replace(" ", "\u2009") + "\u2009"
    }

    fun searchLocation(context: Context, queryString: String) {
        try {
            // The query is URL-encoded as UTF-8, so "Main St" becomes "Main+St". Any failure,
            // including no app to open it, is caught.
            val uri = String.format("http://maps.google.com/maps?q=%s", URLEncoder.encode(queryString, "utf-8"))
            val intent = Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } catch (ignore: Exception) {
            L.e(TAG, "Query GoogleMaps failed with $queryString")
        }

    }

    fun showKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun totalDistance(): Double {
        // All three counters are in meters. Example: 10000 + 2500 + 500 = 13000 m gives 13.0 km,
        // or its mile equivalent when not metric.
        val dist = (Config.totalDistance + Config.currentRide.distance + Config.distanceUploadCache).toDouble() / 1000 // unit of kilometer
        return if (Config.isMetricUnit) dist else kmToMile(dist)
    }

    /**
     * SOURCE retention keeps the annotation out of compiled output. The constants are plain Ints
     * from 0 to 2.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class ServerType {
        companion object {
            const val DEV = 0
            const val PA = 1
            const val PRO = 2
        }
    }
}
