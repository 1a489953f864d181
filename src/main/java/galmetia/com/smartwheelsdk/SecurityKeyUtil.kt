package galmetia.com.smartwheelsdk

/**
 * The part of the certification digest that the wheel and the app share: it ends the SHA-256
 * input after the temp key and the wheel's challenge.
 */
object SecurityKeyUtil {
    val lastPart: ByteArray = byteArrayOf(0x47, 0x61, 0x6C, 0x6D, 0x45, 0x65, 0x79, 0x6F, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, 0x7F)
}
