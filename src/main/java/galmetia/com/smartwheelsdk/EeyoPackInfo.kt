/*
 * Holds six integer readings and fills them from an array in this order: rpm, inputTor, outputTor,
 * distance, booststatus, regenstatus.
 */
package galmetia.com.smartwheelsdk

class EeyoPackInfo {

    var rpm = 0;
    var inputTor = 0;
    var outputTor = 0;
    var distance = 0;
    var booststatus = 0;
    var regenstatus = 0;

    /**
     * Builds a new instance and leaves this one unchanged. An array with fewer than six elements
     * is logged and gives null, and extra elements are ignored.
     */
    fun parse(data:IntArray): EeyoPackInfo? {
        try {

            val info = EeyoPackInfo()
            var index = 0;

            info.rpm        = data[index++];
            info.inputTor   = data[index++];
            info.outputTor  = data[index++];
            info.distance   = data[index++];
            info.booststatus= data[index++];
            info.regenstatus= data[index++];

            return info;
        } catch (e: Exception) {
            EeyoLog.e("SmartWheelPackInfo:parse"+e+","+EeyoLog.getStackTrace(e));
        }
        return null;
    }
}
