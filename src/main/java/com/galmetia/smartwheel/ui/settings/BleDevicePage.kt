/*
 * Shows a settings list of two Bluetooth sensor types and starts a heart-rate scan when the first
 * one is tapped. In onViewCreated the page takes the shared BluetoothHandler and gives it a
 * MainHandler. It releases the handler in onDestroyView. Scan and connection results come back as
 * messages to MainHandler, which closes the progress dialog that the click opened and, on a
 * connection, shows the peripheral's details in a toast. Because bluetoothHandler is lateinit,
 * clicks depend on onViewCreated having run first.
 */
package com.galmetia.smartwheel.ui.settings

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Toast
import com.galmetia.smartble.BluetoothHandler
import com.galmetia.smartble.BluetoothPeripheral
import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.GeneralSettingItem
import com.galmetia.smartwheel.data.entities.RightIndicator
import com.galmetia.smartwheel.data.entities.SettingItem
import com.galmetia.smartwheel.data.entities.SettingTitle
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.ui.control.ProgressDialog

class BleDevicePage : BaseSettingPage() {
    private val handler: MainHandler
    private lateinit var bluetoothHandler: BluetoothHandler

    init {
        // Built in the initializer, so the handler exists before onViewCreated hands it to
        // BluetoothHandler. It uses App.context, not the page's activity.
        handler = MainHandler(App.context)
    }

    override fun setupTitleBar(): TitleBarInfo? {
        return TitleBarInfo(R.string.settings_using_region_title)
    }

    /**
     * Row ids are the enum names, which onItemClicked matches on. HRM starts selected and
     * SPEED_CADENCE unselected.
     */
    override fun initSettings(): List<SettingItem> {
        return arrayListOf(
            GeneralSettingItem.Builder()
                .id(BleDevice.HRM.name)
                .title(SettingTitle.ContextOnly(BleDevice.HRM.realName))
                .rightIndicator(RightIndicator.Selection(true))
                .itemListener(itemListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(BleDevice.SPEED_CADENCE.name)
                .title(SettingTitle.ContextOnly(BleDevice.SPEED_CADENCE.realName))
                .rightIndicator(RightIndicator.Selection(false))
                .itemListener(itemListener)
                .build()
        )
    }

    private val itemListener: SettingsAdapter.OnItemListener = object : SettingsAdapter.OnItemListener {
        override fun onItemClicked(view: View, item: SettingItem, position: Int) {
            try {
                when(item.id) {
                    BleDevice.HRM.name -> {
                        L.w(TAG, "onItemClicked: ${BleDevice.HRM.realName}")
                        // Needs bluetoothHandler from onViewCreated. If it is not yet set, the
                        // lateinit access throws and the catch below only logs it, so no dialog
                        // appears.
                        bluetoothHandler.scanHeartRate()
                        activity?.let {
                            // The dialog stays up through the discovered and scanning codes. It
                            // closes only on the connected, failed, disconnected or unrecognised
                            // codes in MainHandler.
                            DialogHelper.showProgressDialog2(it, "scanning...")
                        }
                    }
                    // This row only logs; no scan is started.
                    BleDevice.SPEED_CADENCE.name -> {
                        L.w(TAG, "onItemClicked: ${BleDevice.SPEED_CADENCE.realName}")
                    }
                }
            } catch (e: Exception) {
                L.e(TAG, "onItemClicked: $e, ${Utils.getStackTrace(e)}")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Called after super. If the view is created again, onViewCreated fetches the instance
        // again and sets the handler again.
        bluetoothHandler.release()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        L.d(TAG, "onViewCreated")

        bluetoothHandler = BluetoothHandler.getInstance(App.context)
        // Messages are delivered on the thread whose Looper was current when MainHandler was
        // built, because Handler() takes that Looper.
        bluetoothHandler.setMainHandler(handler)
    }

    /**
     * realName is the text used for row titles and log lines; name is the row id.
     */
    enum class BleDevice(
        val realName: String
    ) {
        HRM("Heart Rate Monitor"),
        SPEED_CADENCE("Speed Cadence")
        ;
    }

    var progressDialog: ProgressDialog? = null

    private class MainHandler(
        val context: Context
    ) : Handler() {

        // Scan and connection status codes posted by BluetoothHandler
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1001 -> {
                    L.d(TAG, "DISCOVERED")
                }

                1000 -> {
                    L.d(TAG, "SCANNING")
                }

                1002 -> {
                    L.d(TAG, "CONNECTED")
                    DialogHelper.dismiss()
                    // For this code, obj is expected to be the BluetoothPeripheral that was
                    // connected.
                    val peripheral = msg.obj as BluetoothPeripheral

                    Toast.makeText(context, String.format("name=%s, mac=%s, state=%d, type=%d",
                        peripheral.name, peripheral.address,
                        peripheral.state, peripheral.type
                        ), Toast.LENGTH_LONG
                    ).show()
                }

                1004 -> {
                    L.d(TAG, "CONNECTION FAIL")
                    DialogHelper.dismiss()
                }

                1003 -> {
                    L.d(TAG, "DISCONNECTED")
                    DialogHelper.dismiss()
                }

                else -> {
                    // Any code not listed above also closes the dialog, so an unexpected status
                    // does not leave it open.
                    L.d(TAG, "UNKNOWN")
                    DialogHelper.dismiss()
                }
            }
            super.handleMessage(msg)
        }
    }

    companion object {
        const val TAG = "BleDevicePage"
    }
}
