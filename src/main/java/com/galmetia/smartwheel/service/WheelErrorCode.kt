/*
 * Holds one error record from the wheel: a sequence number, a timestamp in seconds, an error type,
 * a code and a count. It moves between processes as a Parcelable. writeToParcel writes the five
 * ints in field order, and the Parcel constructor reads them back in that same order, so the two
 * must change together.
 */
package com.galmetia.smartwheel.service

import android.os.Parcel
import android.os.Parcelable
import org.joda.time.DateTime
import java.io.Serializable

/**
 * Wheel error code class
 */
class WheelErrorCode : Parcelable, Serializable {
  var sequenceNumber = 0
  var ulRTC = 0
  var ucErrorType = 0
  var ucErrorCode = 0
  var ucErrorCount = 0

  override fun toString(): String {
    // ulRTC is treated as seconds since the epoch and widened to Long milliseconds before the
    // multiply, so it cannot overflow Int; for example, 60 gives 60000 ms, one minute after the
    // epoch.
    return "ErrorCode (" + sequenceNumber + "): " + DateTime(ulRTC * 1000L) + ", type=" + ucErrorType + ", code=" + ucErrorCode + ", count=" + ucErrorCount + "\n"
  }

  constructor()
  constructor(parcel: Parcel):this() {
    sequenceNumber  = parcel.readInt()
    ulRTC           = parcel.readInt()
    ucErrorType     = parcel.readInt()
    ucErrorCode     = parcel.readInt()
    ucErrorCount    = parcel.readInt()
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(sequenceNumber    )
    parcel.writeInt(ulRTC             )
    parcel.writeInt(ucErrorType       )
    parcel.writeInt(ucErrorCode       )
    parcel.writeInt(ucErrorCount      )
  }

  override fun describeContents(): Int {
    return 0
  }

  /**
   * Named CREATOR so Android finds the static CREATOR field it needs to rebuild this class from a
   * Parcel.
   */
  companion object CREATOR : Parcelable.Creator<WheelErrorCode> {
    override fun createFromParcel(parcel: Parcel): WheelErrorCode {
      return WheelErrorCode(parcel)
    }

    override fun newArray(size: Int): Array<WheelErrorCode?> {
      return arrayOfNulls(size)
    }
  }
}
