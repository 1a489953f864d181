package galmetia.com.smartwheelsdk

/**
 * State codes and response codes overlap: abort and error are 2 and 3 in both sets. Read a value
 * only against the set it came from.
 */
object DataTransferDefinition{
    /*
     * indicate if DataTransfer is started
     */
    const val DATA_TRANSFER_START            = 0;

    /*
     * indicate if DataTransfer is aborted
     */
    const val DATA_TRANSFER_ABORT            = 2;

    /*
     * indicate if DataTransfer is on error
     */
    const val DATA_TRANSFER_ERROR            = 3;

    /*
     * indicate if DataTransfer is in progress
     */
    const val DATA_TRANSFER_DATA            = 4;

    /*
     * indicate if DataTransfer ACK is received
     */
    const val DATA_TRANSFER_RES_ACK          = 1;

    /*
     * indicate if DataTransfer Abort is received
     */
    const val DATA_TRANSFER_RES_ABORT        = 2;

    /*
     * indicate if DataTransfer Error is received
     */
    const val DATA_TRANSFER_RES_ERROR        = 3;
}
