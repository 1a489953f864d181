/*
 * Declares operations to send commands, get and set data, set the clock and request logs. Most
 * return a Boolean, but doDisconnect and doGetLog return nothing.
 */
package galmetia.com.smartwheelsdk

interface IEeyoCommand {

    fun doDisconnect();

     /* remote control */
    fun doRemoteControl(command:Int):Boolean;
    fun doEeyoCommand(command:Int, value:Int):Boolean;
    fun doEeyoCommand(command:Int, data:ByteArray?):Boolean;

    fun doSystemReboot(command:Int):Boolean;

    /* data */
    fun doGetEeyoData(command:Int):Boolean;
    fun doSetEeyoData(command:Int,value:IntArray):Boolean;

    fun doSetRTCTime(command:Int,time:Long):Boolean;

    fun doGetLog(seqNumber:Int, command:Byte);
}
