/*
 * Runs a background looper thread that receives smart wheel command messages through a Messenger
 * and hands each one to a set of registered SwxServBinderCallBack objects. The constructor starts
 * the thread and builds the Handler on its looper, so handler and msgReceiver are usable as soon
 * as the object exists. Dispatch runs on the looper thread, and regBinderCallBack and
 * unRegBinderCallBack take the same ReentrantLock before touching the set. release posts a quit
 * message, so messages queued ahead of it are still handled first.
 */
package com.galmetia.smartwheel.service

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.Messenger
import com.galmetia.smartwheel.helper.Utils
import galmetia.com.smartwheelsdk.EeyoLog
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

class SwxServBinderThread(name: String) : HandlerThread(name) {
  /**
   * Private code sent by release; receiving it stops the looper.
   */
  private val MSG_QUIT = -1

  val callbacks: HashSet<SwxServBinderCallBack> = HashSet()
  private val lock: Lock = ReentrantLock()
  val handler: Handler
  val msgReceiver: Messenger

  init {
    // Must run before looper is read below, since a HandlerThread has no looper until it has been
    // started.
    start()

    handler = object : Handler(looper) {
      override fun handleMessage(msg: Message) {
        try {
          var log = String.format("0x%04x", msg.what)

          var cmdId = 0

          // 4099: smart wheel command
          if (msg.what == 4099) {
            cmdId = msg.data.getInt("id")
            log = log + ", cmd=" + cmdId
          }

          if (cmdId == 13010)
          {
            val packIndex = SwxService.mPackInfoCount % 10
          }

          when (msg.what) {
            // Command 4099 carries an "id" int and an "int_data" array in its data bundle.
            4099 -> onSmartWheelCommand(msg.data,callbacks)
            MSG_QUIT -> quit()
            else -> {
              // Other codes go to the base Handler, which does nothing with them.
              super.handleMessage(msg)
            }
          }
        }
        catch (ex:Exception)
        {
          // Errors are logged and swallowed, so one bad message does not end the looper thread.
          EeyoLog.e("SwxServBinderThread.handleMessage"+ex+","+EeyoLog.getStackTrace(ex))
        }
      }
    }
    // Other components post to this thread through msgReceiver, and their messages land in
    // handleMessage above.
    msgReceiver = Messenger(handler)
  }
  // Dispatches a command to the registered callbacks and unregisters those that return true
  private fun onSmartWheelCommand(bnd: Bundle?, callbacks: HashSet<SwxServBinderCallBack>?) {
    // Taken before the try, so the finally only unlocks a lock that is held; the early returns
    // below also release it through finally.
    lock.lock()

    try {
      if (callbacks == null)
      {
        EeyoLog.e("onSmartWheelCommand: skip (callbacks is null)" + callbacks)
        return
      }

      if (callbacks.size <= 0)
      {
        EeyoLog.w("onSmartWheelCommand: skip (callbacks size is 0)" + callbacks.size)
        return
      }

      if (bnd != null)
      {
        val cmdId = bnd.getInt("id")
        val intData = bnd.getIntArray("int_data")

        val toBeUnRegBKs = ArrayList<SwxServBinderCallBack>()
        // Callbacks that return true are collected first and removed after the loop, because
        // removing from the HashSet while iterating it would throw
        // ConcurrentModificationException.
        for (bk in callbacks) {
          if (intData == null)
          {
            // A bundle without int_data throws before any callback runs; the catch below logs it
            // and the set is left unchanged.
            throw NullPointerException()
          }

          if (bk.onSmartWheelCommand(cmdId, intData))
          {
            toBeUnRegBKs.add(bk)
          }
        }

        for (bk in toBeUnRegBKs) {
          // unRegBinderCallBack takes the same lock again, which works because a ReentrantLock
          // lets the thread that holds it re-enter.
          unRegBinderCallBack(bk)
        }
      }
      else
      {
        EeyoLog.e("onSmartWheelCommand: skip (bnd is null)")
      }
    } catch (e: Exception) {
      EeyoLog.e("onSmartWheelCommand: " + e + "," + Utils.getStackTrace(e))
    }
    finally {
      lock.unlock()
    }
  }

  fun regBinderCallBack(bk: SwxServBinderCallBack?) {
    lock.lock()
    try {
      if (bk != null) {
        // HashSet.add would ignore a duplicate anyway; this check only decides which log line is
        // written.
        if (!callbacks.contains(bk)) {
          EeyoLog.w("registerBinderCallBack:add bk=" + bk.hashCode() + ", bk.cmd=" + bk.commandId + ", bk.state=" + bk.keepState)
          callbacks.add(bk)
        } else {
          EeyoLog.w("registerBinderCallBack: skip (bk already exist")
        }
      } else {
        EeyoLog.e("registerBinderCallBack: skip (bk is null)")
      }
    } catch (e: Exception) {
      EeyoLog.e("registerBinderCallBack: " + e + "," + Utils.getStackTrace(e))
    }
    finally {
      lock.unlock()
    }
  }


  fun release() {
    // The quit happens on the looper thread when this message is reached, not at call time.
    handler.sendEmptyMessage(MSG_QUIT)
  }

  fun unRegBinderCallBack(bk: SwxServBinderCallBack?) {
    lock.lock()
    try {
      if (bk != null) {
        if (callbacks.contains(bk)) {
          EeyoLog.w("unregisterBinderCallBack:remove  bk=" + bk.hashCode() + ", bk.cmd=" + bk.commandId + ", bk.state=" + bk.keepState)
          callbacks.remove(bk)
        } else {
          EeyoLog.w("unregisterBinderCallBack: skip (bk already exist")
        }
      } else {
        EeyoLog.e("unregisterBinderCallBack: skip (bk is null)")
      }
    } catch (e: Exception) {
      EeyoLog.e("unregisterBinderCallBack: " + e + "," + Utils.getStackTrace(e))
    }
    finally {
      lock.unlock()
    }
  }
}
