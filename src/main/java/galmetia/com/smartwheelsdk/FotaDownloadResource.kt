/*
 * Lists integer download status codes 2 to 10, with their decimal values in trailing comments;
 * this object has no constants for 0 or 1.
 */
package galmetia.com.smartwheelsdk

object FotaDownloadResource{
    /* fota download status*/
    /***************************************************************/
    const val DL_STATUS_EXT_FLASH_FAILURE		=	0x0002; // 2
    const val DL_STATUS_INVALID_SEQUENCE_NUMBER	=	0x0003; // 3
    const val DL_STATUS_CONTINUE					=	0x0004; // 4
    const val DL_STATUS_DONE						=	0x0005; // 5
    const val DL_STATUS_APP_ABORT						=	0x0006; // 6
    const val DL_STATUS_NO_NEW_IMGAE					=	0x0007; // 7
    const val DL_STATUS_DATA_FAILURE      =	0x0008; // 8
    const val DL_STATUS_ECU_IN_WRONG_STATE      =	0x0009; // 9
    const val DL_STATUS_TIME_OUT      =	0x000A; // 10

}
