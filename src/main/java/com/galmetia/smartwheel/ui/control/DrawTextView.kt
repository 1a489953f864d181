/*
 * Keeps a rolling on-screen log of at most 20 timestamped lines and paints them top to bottom with
 * one shared Paint. dumpDataToScreen turns a numeric command and its int payload into a labelled
 * line through addString, then calls invalidate so onDraw repaints from the texts list. A payload
 * shorter than a branch reads, such as an empty array, throws inside the try; the exception is
 * logged, that line is not added and no redraw is requested.
 */
package com.galmetia.smartwheel.ui.control

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.service.SwxServBinder
import galmetia.com.smartwheelsdk.EeyoFirmwareVersion
import galmetia.com.smartwheelsdk.EeyoLog
import java.util.Arrays
import org.joda.time.DateTime

class DrawTextView: View {

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    /**
     * Public and mutable, so lines added from outside skip the 20-entry trim in addString, yet
     * onDraw still draws them.
     */
    var texts: MutableList<String> = mutableListOf()

    private lateinit var paint: Paint

    /**
     * Every constructor calls this, so the lateinit paint is set before onDraw can run.
     */
    private fun init() {

        val resource = resources

        val lineIndicatorColor = resource.getColor(R.color.line_indicator_color)

        paint = Paint().apply {
            color = lineIndicatorColor
            textSize = 50f
        }
    }

    fun addString(inputText : String) {
        // "hh" is a 12-hour clock with no AM/PM marker, so 01:00 and 13:00 print the same; a tab
        // separates the time from the text.
        val text = DateTime.now().toString("hh:mm:ss") + "\t" + inputText
        texts.add(text)

        // Adding a 21st line drops index 0, so the oldest entry leaves first.
        if (texts.size > 20) {
            texts.removeAt(0)
        }
    }

    /**
     * A cmd matching no branch adds nothing but still reaches invalidate.
     */
    fun dumpDataToScreen(cmd: Int, value : IntArray) {
        try {
            if (12001 == cmd) {
                addString("level:" + value[0])
            } else if (12003 == cmd) {
                // Reads two elements and divides each by 1000 as floats; for example 3700 and
                // 42000 print as "3.7,42.0".
                addString("voltage:" + value[0] * 1.0f /1000 + "," + value[1]* 1.0f /1000)
            } else if (12004 == cmd) {
                addString("temp:" + value[0])
            } else if (12005 == cmd) {
                addString("charging state: " + value[0])
            }
            // ECU
            else if (11003 == cmd) {
                addString("ecu_boot_or_app_mode:" + value[0])
            } else if (11001 == cmd) {
                addString("ecu_current_status:" + value[0])
            } else if (11002 == cmd) {
                addString("fw_version:" + EeyoFirmwareVersion.parse(value))
            } else if (11005 == cmd) {
                addString("ecu_value:" + value[0])
            }
            // MOTOR
            else if (13003 == cmd) {
                addString("motor_rpm:" + value[0])
            } else if (13004 == cmd) {
                addString("motor_assit_torque:" + value[0])
            } else if (13005 == cmd) {
                addString("motor_riding_info:" + value[0])
            } else if (13006 == cmd) {
                addString("motor_boost_status:" + value[0])
            } else if (13007 == cmd) {
                addString("motor_regen_status:" + value[0])
            } else if (13008 == cmd) {
                addString("motor_temp:" + value[0])
            } else if (13010 == cmd) {
                // Two lines are added: a header naming the fields, then the whole array.
                addString("pack_info[rpm,inTor,outTor,dis, boosts,regen]")
                addString("pack_info" + Arrays.toString(value))
            } else if (110005 == cmd) {
                addString("query_error_code_log_res:" + value[0])
                // If this returns null the line records a failure; otherwise it records the
                // length.
                val errCodes = SwxServBinder.getErrorCode()
                if (errCodes != null) {
                    addString("query_error_code_log_res:" + value[0] + ", len=" + errCodes.size)
                }else{
                    addString("query_error_code_log_res:" + value[0] + ",(fail) data is null")
                }
            } else if (110004 == cmd) {
                addString("query_error_code_log_ing:" + value[0])
            }

            invalidate()

        }catch (e: Exception){
            EeyoLog.e(e.toString() + "," +  EeyoLog.getStackTrace(e))
        }
    }
    override fun onDraw(canvas: Canvas) {

        // The first baseline sits at y=50 and each line moves down 50 px to match textSize 50, so
        // a full list of 20 needs about 1000 px of height.
        var y = 50
        texts.forEachIndexed { _, text ->
            canvas.drawText(text, 0f, y.toFloat(), paint)
            y += 50
        }
    }
}
