package com.galmetia.smartwheel.background

import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.stubwheel.StubWheel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** J60 data transfer (ML0) from the debug console to the connected wheel. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class WheelDataCollectionTest {

    @Test
    fun debugConsoleTransfersML0ToTheWheel() {
        AppHost.freshConfig()
        AppHost.supplyService()
        val server = AppHost.startServer()
        AppHost.freshHttpClients()
        val wheel = AppHost.signedInWithWheel(server)
        AppHost.launch()
        try {
            assertTrue(StubWheel.pumpUntil(20000) { wheel.certificated })
            val data = ByteArray(4096) { (it % 256).toByte() }
            SwxServBinder.doDataTransferML0(data)
            assertTrue(StubWheel.pumpUntil(20000) { wheel.dataTransfers.isNotEmpty() })
            assertArrayEquals(data, wheel.dataTransfers.first().copyOfRange(2, 2 + 4096))
        } finally {
            wheel.shutdown()
            server.stop()
        }
    }
}
