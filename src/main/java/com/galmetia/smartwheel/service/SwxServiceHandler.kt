/*
 * Receives request messages from UI clients on the thread that constructed it, and turns each
 * message code into a call on the SwxService. Clients subscribe by sending code 4096 with a
 * replyTo Messenger and leave by sending 4098. sendToClient then pushes a 4099 message with a
 * command id and int array to every subscribed Messenger. The service is looked up through a
 * WeakReference on each dispatch, and any command that arrives after get() returns null is
 * dropped.
 */
package com.galmetia.smartwheel.service

import android.os.DeadObjectException
import android.os.Handler
import android.os.Message
import android.os.Messenger
import galmetia.com.smartwheelsdk.EeyoLog
import java.lang.ref.WeakReference
import java.util.Arrays

class SwxServiceHandler(val context: SwxService) : Handler() {

  private val TAG = "SwxServiceHandler"

  private val contextRef = WeakReference<SwxService>(context)

  // client
  private val clients = ArrayList<Messenger>()

  private fun doCmdRegisterClient(msg: Message) {
    // A null replyTo, or one already in the list, is skipped, so each client Messenger is held at
    // most once.
    if (msg.replyTo != null && !clients.contains(msg.replyTo)) {
      EeyoLog.d("[SwxService] reg client. size=" + clients.size + ", replyTo=" + msg.replyTo.hashCode())
      clients.add(msg.replyTo)
    } else {
      EeyoLog.w("[SwxService] doCmdRegisterClient: skip (replyTo is null)")
    }
  }

  private fun doCmdUnregisterClient(msg: Message) {
    // Only a Messenger registered earlier through 4096 is removed; Messenger equality follows the
    // underlying binder, so a new Messenger for the same client still matches.
    if (msg.replyTo != null && clients.contains(msg.replyTo)) {
      EeyoLog.d("[SwxService] doCmdUnregisterClient: replyTo=" + msg.replyTo.hashCode())
      clients.remove(msg.replyTo)
    } else {
      EeyoLog.w("[SwxService] doCmdUnregisterClient: skip (replyTo is null)")
    }
  }

  override fun handleMessage(msg: Message) {
    try {
      val log = String.format("(0x%04x)", msg.what)
      EeyoLog.d(TAG, "msg received what=" + log)

      when (msg.what) {
        4096 -> doCmdRegisterClient(msg)

        4098 -> doCmdUnregisterClient(msg)

        4099 -> {

          // Message.getData creates an empty Bundle when none was set, so a missing id reads as 0
          // and missing arrays read as null.
          val cmdId = msg.data.getInt("id")
          val intData   = msg.data.getIntArray("int_data")
          val byteData  = msg.data.getByteArray("byte_data")

          val service = contextRef.get()
          if (service != null) {
            EeyoLog.d(TAG, "msg :CMD_SMARTWHEEL_COMMAND.(from UI client) id=" + cmdId + (if (intData != null) "," + Arrays.toString(intData) else "") + (if (byteData != null) "," + EeyoLog.getStringData(byteData) else ""))

            // intData and byteData are passed on as read, and either may be null.
            service.doSmartWheelCommand(cmdId, intData, byteData)
          }

        }

        4105 -> {

          val byteData = msg.data.getByteArray("byte_data")

          contextRef.get()?.doDataTransferML0(byteData)
        }
        4106 -> {
          contextRef.get()?.doDataTransferML0Stop()
        }
        4100 -> {
          contextRef.get()?.doExchangeKey()
        }

        4101 -> {
          contextRef.get()?.doDisconnect()
        }

        4102 -> {
          contextRef.get()?.doStartScan()
        }

        4103 -> {
          contextRef.get()?.doFota()
        }

        4104 ->{
          contextRef.get()?.stopFota()
        }

        4108 -> {
          contextRef.get()?.doToPairMode()
        }

        4109 -> {
          contextRef.get()?.doMLGet0()
        }

        4110 -> {
          contextRef.get()?.doMLGet1()
        }

        4111 ->
        {
          // An arg1 of 0 selects the no-argument query, and any other value is passed through; for
          // example, arg1 = 3 calls doQueryErrorCode(3).
          if(msg.arg1 == 0)
            contextRef.get()?.doQueryErrorCode()
          else
            contextRef.get()?.doQueryErrorCode(msg.arg1)
        }

        4112 -> {
          contextRef.get()?.releaseGetErrorCodeThread()
        }

        else -> {
        }
      }
    } catch (e: Exception) {
      // Logged here, so a failing command does not propagate out of the looper.
      EeyoLog.e("[SwxService]SwxServiceHandler: " + EeyoLog.getStackTrace(e))
    }
  }

  fun sendToClient(command: Int, data: IntArray) {
    try {
      // send to every registered client
      val N = clients.size
      // Iterates a snapshot, so removing a dead client inside the loop does not shift the indexes
      // being walked.
      val messengers = ArrayList(clients)
      for (i in 0 until N) {
        val messenger = messengers[i]
        // Each client gets its own Message carrying the same id and the same int_data array.
        val msg = Message.obtain(null, 4099)
        msg.data.putInt("id", command)
        msg.data.putIntArray("int_data", data)

        if (command == 13010)
        {
          val packIndex = SwxService.mPackInfoCount % 10
        }

        try {
          messenger.send(msg)
        } catch (e: DeadObjectException) {
          EeyoLog.w("[SwxService] client is dead, removing. " + e)
          clients.remove(messenger)
        } catch (e: Exception) {
          EeyoLog.w("[SwxService] send packet to binder fail. " + e)
        }

      }
    } catch (e: Exception) {
      EeyoLog.e("[SwxService]sendToClient1: " + EeyoLog.getStackTrace(e))
    }
  }
}
