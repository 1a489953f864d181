package galmetia.com.smartwheelsdk

/**
 * Reads the pairing status byte of the 11009 reply (values[0], 0..255), one flag a bit.
 */
object PairingStatus {
    private const val BIT_CERTIFICATED = 0x01
    private const val BIT_KEY_NOT_EMPTY = 0x02
    private const val BIT_ALLOW_PAIRING = 0x04

    fun isCertificated(values: IntArray): Boolean = values[0] and BIT_CERTIFICATED != 0

    fun isKeyNotEmpty(values: IntArray): Boolean = values[0] and BIT_KEY_NOT_EMPTY != 0

    fun isAllowPairing(values: IntArray): Boolean = values[0] and BIT_ALLOW_PAIRING != 0
}
