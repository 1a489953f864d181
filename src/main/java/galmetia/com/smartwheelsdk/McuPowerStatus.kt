/*
 * Maps 0 to OFF and 1 to ON; fromValue returns ON for any other code.
 */
package galmetia.com.smartwheelsdk

enum class McuPowerStatus(val value:Int) {
    OFF(0),
    ON(1),
    ;

    companion object {
        fun fromValue(value: Int) : McuPowerStatus {
            return values().firstOrNull{
                it.value == value
            } ?: ON
        }
    }
}
