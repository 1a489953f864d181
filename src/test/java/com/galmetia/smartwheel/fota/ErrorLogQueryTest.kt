/*
 * Checks the error log query through the binder. setUp puts entries in slots 800 and 999 and
 * registers a callback that stores data[0] of command 110005 in result. The first test examines a
 * completed query's slot requests and entries. The second stops the wheel and advances the main
 * looper's clock to see when the query gives up.
 */
package com.galmetia.smartwheel.fota

import android.os.Looper
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.service.SwxServBinderCallBack
import com.galmetia.smartwheel.stubwheel.StubWheel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import java.time.Duration

/** The wheel's error log read slot by slot over Bluetooth (GetErrorCodeHandlerThread, SwxService.queryErrorCode). */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ErrorLogQueryTest {
    private lateinit var owner: SignedInOwner
    /**
     * Written by the callback and read inside the pump loops, so it is volatile.
     */
    @Volatile private var result: Int? = null
    private val callback = object : SwxServBinderCallBack(1, 0) {
        override fun onSmartWheelCommandSub(command: Int, data: IntArray) {
            if (command == 110005) result = data[0]
        }
    }

    @Before
    fun setUp() {
        owner = SignedInOwner().launch()
        owner.wheel.errorLog[800] = StubWheel.ErrorEntry(1, 1700000000, 2, 17, 3)
        owner.wheel.errorLog[999] = StubWheel.ErrorEntry(2, 1700000600, 4, 33, 1)
        SwxServBinder.registerBinderCallBack(callback)
    }

    @After
    fun tearDown() {
        SwxServBinder.unregisterBinderCallBack(callback)
        if (::owner.isInitialized) owner.close()
    }

    @Test
    fun theQueryReadsSlots800To999AndKeepsTheEntries() {
        SwxServBinder.doQueryErrorCode()
        assertTrue(StubWheel.pumpUntil(30000) { result != null })
        assertEquals(0, result)
        // Frames whose second byte is 0xAD are kept, and bytes 6 and 7 give the slot with the low
        // byte first; for example, 0x20 and 0x03 give 800.
        val slots = owner.wheel.received.filter { it[1] == 0xAD.toByte() }.map { (it[6].toInt() and 0xFF) or ((it[7].toInt() and 0xFF) shl 8) }
        // distinct keeps the first occurrences in order, so the first requests must run from 800
        // up to 999 one by one.
        assertEquals((800..999).toList(), slots.distinct())   // a slot whose reply comes late is asked again
        val entries = SwxServBinder.getErrorCode()!!
        // Only the two filled slots give entries, in slot order, with the third, fourth and fifth
        // ErrorEntry values read back as type, code and count.
        assertEquals(listOf(2 to 17, 4 to 33), entries.map { it.ucErrorType to it.ucErrorCode })
        assertEquals(listOf(3, 1), entries.map { it.ucErrorCount })
    }

    @Test
    fun aWheelThatStopsAnsweringEndsTheQueryAfter30Seconds() {
        owner.wheel.shutdown()
        SwxServBinder.doQueryErrorCode()
        StubWheel.pump(1000)
        // After 20 seconds of looper time there is still no result; 10 more, 30 in all, end the
        // query with result 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        StubWheel.pump(200)
        assertNull(result)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(StubWheel.pumpUntil(3000) { result != null })
        assertEquals(1, result)
    }
}
