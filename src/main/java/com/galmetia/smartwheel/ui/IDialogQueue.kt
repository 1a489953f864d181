/*
 * Contract for counting entries, adding one by UpdateNotice type and showing them, each with an
 * optional view.
 */
package com.galmetia.smartwheel.ui

import android.view.View
import com.galmetia.smartwheel.data.enums.UpdateNotice

interface IDialogQueue {

    fun size(): Int

    fun addDialog(type: UpdateNotice, view: View? = null)

    fun showDialog(view: View? = null)
}
