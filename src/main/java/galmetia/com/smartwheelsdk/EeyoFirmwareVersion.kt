/*
 * Turns integer arrays into firmware version strings, starting to read the version fields after
 * data[0]. Each parser catches any exception, logs it with its stack trace and returns an empty
 * string instead of throwing.
 */
package galmetia.com.smartwheelsdk

object EeyoFirmwareVersion {

    /**
     * data[0] is the active bank, followed by groups of four values
     * rendered as [tag:rev.major.minor].
     */
    @JvmStatic
    fun parse(data: IntArray?) : String{
        try {
            if(data == null){
                EeyoLog.w("SmartWheelPackInfo:parse, skip (data is null)");
                return "";
            }

            var index = 0;
            var firmwareVsersion ="";

            val bank = data[index++];

            while (index < data.size){
                // Each group of four values becomes one bracket, so [1, 0, 2, 3, 4] yields
                // "[0:2.3.4]". If the length minus one is not a multiple of four, the last group
                // throws and the whole result is empty.
                firmwareVsersion += "[${data[index+0]}:${data[index+1]}.${data[index+2]}.${data[index+3]}]";
                index+=4;
            }

            return firmwareVsersion;
        } catch (e: Exception) {
            EeyoLog.e("SmartWheelPackInfo:parse,"+e+","+EeyoLog.getStackTrace(e));
        }
        return ""
    }


    @JvmStatic
    fun parseEcuVersion(data: IntArray) : String{
        try {
            val bank = data[0];
            val rev = data[1];

            // Needs at least five elements but prints only data[2] to data[4], so [1, 9, 2, 0, 5]
            // gives "2.0.5".
            return "${data[2]}.${data[3]}.${data[4]}";
        } catch (e: Exception) {
            EeyoLog.e("SmartWheelPackInfo:parseEcuVersion:"+e+","+EeyoLog.getStackTrace(e));
        }
        return ""
    }

    @JvmStatic
    fun parseFotaFwString(data: IntArray) : String{
        try {
            var main = "";

            val bank = data[0];
            var index = 1;

            while (index < data.size){

                val tagid = data[index + 0];
                val rev   = data[index + 1];
                val major = data[index + 2];
                val minor = data[index + 3];

                // Returns the first group with tag 0, so [1, 3,1,0,0, 0,2,5,1] gives "2.5.1"; with
                // no such group the result is empty.
                if(tagid == 0){
                    main = "$rev.$major.$minor";
                    break;
                }

                index+=4;
            }
            return main;

        } catch (e: Exception) {
            EeyoLog.e("SmartWheelPackInfo:parse"+e+","+EeyoLog.getStackTrace(e));
        }
        return ""
    }
}
