/*
 * Sends log messages to a callback registered through setCallback or, when none is set, to
 * Android's Log with the same tag. The one-argument methods use a fixed tag, and every message
 * gets the current thread id appended. Helpers turn stack traces and byte arrays into text.
 */
package galmetia.com.smartwheelsdk

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

object EeyoLog {

    private const val ENABLE_APP_LOG : Boolean = false;

    /**
     * When true, messages go to Android Log if no callback is set; a registered callback receives
     * messages whatever this flag is.
     */
    const val ENABLE_LOGS : Boolean = true;

    private const val TAG = "EEYO BLE"

    interface LogCallBack{
        fun d(tag:String, msg:String)
        fun e(tag:String, msg:String)
        fun i(tag:String, msg:String)
        fun w(tag:String, msg:String)
    }

    /**
     * Once set it cannot be cleared, because setCallback only accepts a non-null callback.
     */
    private var logCallback : LogCallBack? = null;

    @JvmStatic
    fun setCallback(callback:LogCallBack){
        logCallback = callback;
    }

    @JvmStatic
    fun d(msg: String) {
        d(TAG, msg)
    }

    @JvmStatic
    fun e(msg: String) {
        e(TAG, msg)
    }

    @JvmStatic
    fun getStackTrace(ex: Throwable?): String? {
        // Returns null for a null throwable, or when printing the trace throws.
        if (ex == null) return null;

        try {
            val sw = StringWriter();
            ex.printStackTrace(PrintWriter(sw));

            return sw.toString();
        } catch (e: Exception) {
            e.printStackTrace();
        }
        catch (e: Error) {
            e.printStackTrace();
        }

        return null;
    }

    @JvmStatic
    fun getStringData(arr: ByteArray?): String? {
        if(arr == null){
            return "null(param is null)";
        }
        val builder = StringBuilder();

        builder.append("arr[${arr.size}]=");

        for (b in arr) {
            // Each byte is printed as two hex digits and a space, so [1, -1] becomes "arr[2]=01 FF
            // ".
            builder.append(String.format("%02X ", b));
        }
        return builder.toString();
    }

    @JvmStatic
    fun i(msg: String) {
        i(TAG, msg)
    }

    @JvmStatic
    fun w(msg: String) {
        w(TAG, msg)
    }

    @JvmStatic
    fun d(tag:String,msg:String){
        var logMsg = msg;
        // Appends a suffix such as "[thd:1]" so the calling thread can be told apart; e, i and w
        // add the same suffix.
        logMsg = logMsg + "[thd:${Thread.currentThread().id}]"

        if(logCallback != null ){
            logCallback?.d(tag,logMsg);
        }
        else if(ENABLE_LOGS){
            Log.d(tag,logMsg);
        }
    }

    @JvmStatic
    fun e(tag:String,msg:String){
        var logMsg = msg;
        logMsg = logMsg + "[thd:${Thread.currentThread().id}]"

        if(logCallback != null ){
            logCallback?.e(tag,logMsg);
        }
        else if(ENABLE_LOGS){
            Log.e(tag,logMsg);
        }
    }

    @JvmStatic
    fun i(tag:String,msg:String){
        var logMsg = msg;
        logMsg = logMsg + "[thd:${Thread.currentThread().id}]"

        if(logCallback != null ){
            logCallback?.i(tag,logMsg);
        }
        else if(ENABLE_LOGS){
            Log.i(tag,logMsg);
        }
    }

    @JvmStatic
    fun w(tag:String,msg:String){
        var logMsg = msg;
        logMsg = logMsg + "[thd:${Thread.currentThread().id}]"

        if(logCallback != null ){
            logCallback?.w(tag,logMsg);
        }
        else if(ENABLE_LOGS){
            Log.w(tag,logMsg);
        }
    }

}
