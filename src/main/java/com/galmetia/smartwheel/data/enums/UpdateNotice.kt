package com.galmetia.smartwheel.data.enums

/**
 * Forced FOTA is its own constant, not a flag on FOTA_UPDATE.
 */
enum class UpdateNotice {
    /**  有 App 更新事件  */
    APP_UPDATE,
    /**  有 FOTA 更新事件  */
    FOTA_UPDATE,
    /**  有 Mandatory/Force FOTA 更新事件  */
    FOTA_UPDATE_FORCE
}
