/*
 * Gives subclasses toJson, which passes the object itself to JsonUtils.serialize.
 */
package com.galmetia.smartwheel.model

import com.galmetia.smartwheel.helper.JsonUtils

open class JsonBase {
    fun toJson(): String {
        return JsonUtils.serialize(this)
    }

}
