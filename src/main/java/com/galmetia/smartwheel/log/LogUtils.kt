/*
 * Sets up log4j at startup: a basic console configuration first, then a log file in the app's
 * external files directory that records DEBUG and above. If the file setup fails, the error goes
 * only to logcat.
 */
package com.galmetia.smartwheel.log

import android.content.Context
import android.util.Log
import de.mindpipe.android.logging.log4j.LogConfigurator
import org.apache.log4j.BasicConfigurator
import org.apache.log4j.Level

object LogUtils {
    @JvmStatic
    fun init(context: Context){
        // The log file sits in the app's own external files directory, which the app can write.
        val logLocation = context.getExternalFilesDir(null)?.absolutePath + "/swa.log"
        BasicConfigurator.configure()
        val logConfigurator = LogConfigurator()
        logConfigurator.setMaxBackupSize(50)
        logConfigurator.fileName = logLocation
        logConfigurator.filePattern = "%d - [%c] - %p : %m%n"
        // Files roll over at 1,048,576 bytes, and up to 50 backups are kept.
        logConfigurator.maxFileSize = (1024 * 1024).toLong()
        logConfigurator.rootLevel = Level.DEBUG

        try {
            logConfigurator.configure()
        } catch (e: Exception) {
            Log.d("[LogUtils]", "conf log fail.$e,${Log.getStackTraceString(e)}")
        }
    }
}
