/*
 * Wraps a log4j logger with debug, info, warn and error calls that write "[tag]: message". The
 * level methods log unless the build is both the release type and the pro flavor. The crash and
 * thread stack-trace helpers log in every build. Single-argument overloads use the shared tag.
 */
package com.galmetia.smartwheel.log

import com.galmetia.smartwheel.BuildConfig
import java.io.PrintWriter
import java.io.StringWriter
import org.apache.log4j.Logger

object L {

    private const val TAG = "GalmetiaBike"
    private val mAppLog = Logger.getLogger(TAG)

    @JvmStatic
    fun d(tag: String, msg: String) {
        // Logging is skipped only when both checks fail, as in a release pro build; a debug pro
        // build or a release build of another flavor still logs.
        if (BuildConfig.BUILD_TYPE != "release" || BuildConfig.FLAVOR != "pro") {
            mAppLog.debug(logFormat(tag, msg))
        }
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        // error
        if (BuildConfig.BUILD_TYPE != "release" || BuildConfig.FLAVOR != "pro") {
            mAppLog.error(logFormat(tag, msg))
        }
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        // info
        if (BuildConfig.BUILD_TYPE != "release" || BuildConfig.FLAVOR != "pro") {
            mAppLog.info(logFormat(tag, msg))
        }
    }

    /**
     * Logs at warn level under the shared tag.
     */
    fun t(msg: String) {
        w(msg)
    }

    // warn
    @JvmStatic
    fun w(tag: String, msg: String) {
        if (BuildConfig.BUILD_TYPE != "release" || BuildConfig.FLAVOR != "pro") {
            mAppLog.warn(logFormat(tag, msg))
        }
    }

    fun d(msg: String) {
        d(TAG, msg)
    }

    fun e(msg: String) {
        e(TAG, msg)
    }

    fun i(msg: String) {
        i(TAG, msg)
    }

    fun w(msg: String) {
        w(TAG, msg)
    }

    @JvmStatic
    fun stackTrace(thread: Thread, exception: Throwable) {
        // $TAG is inserted before formatting, so thread 12 named "main" gives "GalmetiaBike crash:
        // tid = 12 (main)".
        val tag = String.format("$TAG crash: tid = %s (%s)", thread.id, thread.name)
        stackTrace(tag, exception)
    }

    private fun stackTrace(tag: String, exception: Throwable) {
        var msg: String
        try {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            exception.printStackTrace(pw)
            msg = String.format("[%s]: %s", tag, sw.toString())
        } catch (e: Exception) {
            // If the trace can't be rendered, a fixed note is still logged under the tag.
            msg = String.format("[%s]: %s", tag, "error writing stacktrace...")
        }

        mAppLog.error(msg)
    }

    fun stackTrace(tag: String, thread: Thread) {
        val stackList = thread.stackTrace
        // An empty stack logs nothing.
        if (stackList != null && stackList.isNotEmpty()) {
            val sb = StringBuilder()
            for (el in stackList) {
                sb.append(el.toString())
                // Every frame is followed by this separator, the last one included.
                sb.append("\n\t >>>>: ")
            }

            val msg = String.format("[%s]: %s", tag, sb.toString())

            mAppLog.warn(msg)
        }
    }

    private fun logFormat(tag: String, msg: String): String {
        return String.format("[%s]: %s", tag, msg)
    }

    fun bytesToHexString(bytes: ByteArray): String {
        val stringBuilder = StringBuilder()

        for (b in bytes) {
            // Masking makes the byte unsigned, so -1 becomes 255 and prints "ff". An empty array
            // yields "".
            val v = b.toInt() and 255
            val hv = String.format("%02x", v)
            stringBuilder.append(hv)
        }

        return stringBuilder.toString()
    }

}
