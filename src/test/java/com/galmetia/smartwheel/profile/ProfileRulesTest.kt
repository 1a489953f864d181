/*
 * Checks the unit conversions and the birthday formatting used by the profile as plain JVM tests,
 * with no activity or server.
 */
package com.galmetia.smartwheel.profile

import com.galmetia.smartwheel.model.UserProfile
import com.galmetia.smartwheel.utils.cmToInch
import com.galmetia.smartwheel.utils.ftToCm
import com.galmetia.smartwheel.utils.kgToLb
import com.galmetia.smartwheel.utils.lbToKg
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

class ProfileRulesTest {
    @Test
    fun weightConvertsBetweenKilogramsAndPoundsBothWays() {
        assertEquals(99.21f, kgToLb(45f), 0.01f)
        assertEquals(45.36f, lbToKg(100f), 0.01f)
        // Converting 72 kg to pounds and back must land within 0.001 of 72, so the two conversions
        // stay inverses of each other.
        assertEquals(72f, lbToKg(kgToLb(72f)), 0.001f)
    }

    @Test
    fun heightConvertsBetweenCentimetresAndFeetAndInchesBothWays() {
        assertEquals(177.8f, ftToCm(5, 10), 0.001f)
        assertEquals(70, cmToInch(178))
        // 170 cm is about 66.93 inches, so expecting 67 shows the result is rounded to the nearest
        // inch rather than cut off.
        assertEquals(67, cmToInch(170))
    }

    @Test
    fun birthdayIsShownInTheLocalesLongFormat() {
        val before = Locale.getDefault()
        // Locale.setDefault changes state for the whole process, so the finally block puts the old
        // locale back for later tests.
        try {
            Locale.setDefault(Locale.US)
            assertEquals("June 15, 1990", UserProfile(birthday = "1990-06-15").birthdayDisplayString)
            Locale.setDefault(Locale.GERMANY)
            assertEquals("15. Juni 1990", UserProfile(birthday = "1990-06-15").birthdayDisplayString)

        } finally {
            Locale.setDefault(before)
        }
    }
}
