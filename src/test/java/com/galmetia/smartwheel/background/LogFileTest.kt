/*
 * Checks that L.stackTrace writes an exception's trace into swa.log in the app's external files
 * directory. The test looks for the exception's class and message in the file text.
 */
package com.galmetia.smartwheel.background

import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.log.L
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File

/** The log file. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LogFileTest {

    @Test
    fun appLogIsWrittenToAFileInTheAppsOwnStorage() {
        // Brings the application up first, since the class loads it lazily and the log file lives
        // in its storage.
        AppHost.supplyService()
        L.stackTrace(Thread.currentThread(), IllegalStateException("wheel log marker"))

        val file = File(AppHost.app.getExternalFilesDir(null), "swa.log")
        assertTrue(file.isFile)
        val text = file.readText()
        assertTrue(text, text.contains("java.lang.IllegalStateException: wheel log marker"))
    }
}
