/*
 * Pairs each state with an integer code, from 0 up to 502.
 */
package galmetia.com.smartwheelsdk

enum class EeyoState(val value:Int) {
    STATE_DISCONNECT(0),
    STATE_UNLOCK(1),
    STATE_LOCK(2),
    STATE_PROTECTION(5),
    STATE_UNKNOWN(500),
    STATE_UNLOCKING(501),
    STATE_LOCKING(502),
}
