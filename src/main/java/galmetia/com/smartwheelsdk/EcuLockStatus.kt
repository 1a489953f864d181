/*
 * Maps codes 1, 2 and 5 to lock states; fromValue turns any other code, such as 0, into UNLOCKED.
 */
package galmetia.com.smartwheelsdk

enum class EcuLockStatus(val value:Int) {
    UNLOCKED(1),
    LOCKED(2),
    PROTECTION(5),
    ;

    companion object {
        fun fromValue(value: Int) : EcuLockStatus {
            return values().firstOrNull{
                it.value == value
            } ?: UNLOCKED
        }
    }
}
