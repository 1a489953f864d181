package com.galmetia.smartwheel.ui.control

import android.content.Context
import android.util.AttributeSet
import me.dm7.barcodescanner.zxing.ZXingScannerView

/**
 * QR code scanner view placed in layouts; the page sets its border colour, laser and formats.
 */
class CustomizeQRScannerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : ZXingScannerView(context, attrs)
