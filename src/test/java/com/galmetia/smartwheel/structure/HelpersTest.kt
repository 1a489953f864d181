/*
 * Checks three helpers without any screen. Config's email properties store the value in
 * SharedPreferences in a form unequal to the plain text and return the plain text on read.
 * Utils.extractTempKey is fed a ciphertext built here the way the server builds it. Jsonh packs a
 * JSON array of objects and unpacks it back to the same array. The hex helper turns strings of hex
 * digit pairs into bytes.
 */
package com.galmetia.smartwheel.structure

import android.content.Context
import android.util.Base64
import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.WheelData
import com.galmetia.smartwheel.utils.Jsonh
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The helpers below the screens: the keystore-backed store, the wheel's temp key, the packed upload format. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class HelpersTest {
    /**
     * Each byte comes from two hex digits, so "0aff" gives [10, -1]; with an odd length the last
     * digit is dropped, because the size is length / 2.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    @Test
    fun emailIsKeptEncryptedAndReadBackAndARegisteredEmailCanBeCleared() {
        AppHost.supplyService()
        // longer than one 32-byte RSA block, so it is split and joined again
        val email = "a.rider.with.a.long.name@example.com"
        Config.email = email
        val stored = AppHost.app.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("UserSettings_Email", null)
        // Only inequality with the plain text is checked; the stored string itself is not decoded
        // here.
        assertNotEquals(email, stored)
        assertEquals(email, Config.email)
        Config.registeredEmail = email
        // Setting null after a value must clear it, so the next read gives null.
        Config.registeredEmail = null
        assertNull(Config.registeredEmail)
    }

    @Test
    fun tempKeyIsTheDeviceKeyTheServerEncrypted() {
        AppHost.supplyService()
        val wheelGuid = "0380730a6537cb10005bc6ddc5d57739"
        val userId = "fe3a726f560ef7a9c43e6d054bfb17e1"
        val deviceKey = hex("4d459e1fcdbfee9e47aa5eafbc732beedc72630c03fbb0001b100373d4bcfa6f")
        val payload = Base64.encodeToString("""{"sub_guid":"$userId","scope":["user"],"group":["rider"]}""".toByteArray(), Base64.NO_WRAP)
        // The user id reaches Config only through the token's middle, Base64 segment, and the
        // wheel GUID comes from currentWheel; extractTempKey needs both to rebuild the server's
        // key.
        Config.setTokenData("""{"access_token":"x.$payload.y","refresh_token":"r","expires_in":3600,"token_type":"Bearer"}""")
        Config.currentWheel = WheelData(wheelGUID = wheelGuid, wheelBLEName = "SWA000207")
        // the server's side: AES-256-CBC/PKCS#7, key = wheel GUID bytes + user id bytes, IV = user id bytes
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The GUID and the user id are 16 bytes each, so the key is 32 bytes (AES-256) and the IV
        // is 16 bytes, one AES block.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(hex(wheelGuid) + hex(userId), "AES"), IvParameterSpec(hex(userId)))
        // The ciphertext is handed over as lowercase hex, two characters per byte.
        val cipherText1 = cipher.doFinal(deviceKey).joinToString("") { "%02x".format(it) }
        assertArrayEquals(deviceKey, Utils.extractTempKey(cipherText1))
    }

    @Test
    fun jsonhPacksRowsAndUnpacksThem() {
        val rows = JSONArray("""[{"rtc":10,"speed":1.5,"mode":"eco"},{"rtc":11,"speed":2.5,"mode":"boost"}]""")
        val packed = Jsonh.pack(rows)
        // The packed form is the column count, then the column names, then each row's values in
        // column order, so 2 rows of 3 columns give 1 + 3 + 6 = 10 elements.
        assertEquals("""[3,"rtc","speed","mode",10,1.5,"eco",11,2.5,"boost"]""", packed.toString())
        // Unpacking must rebuild the original objects with their keys in column order, so the two
        // JSON texts match exactly.
        assertEquals(rows.toString(), Jsonh.unpack(packed).toString())
    }
}
