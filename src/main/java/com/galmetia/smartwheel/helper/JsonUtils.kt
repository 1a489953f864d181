/*
 * Holds one Gson instance, configured once in init, that all JSON conversion here goes through.
 * Only @Expose fields are handled, except for DateTime, ByteArray and RidingLogData, which use the
 * adapters below. deserialize lets parse errors escape, while fromJson turns syntax errors into
 * null.
 */
package com.galmetia.smartwheel.helper

import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.service.RidingLogData
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.JsonSyntaxException
import java.lang.reflect.Type
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat

object JsonUtils {

    private val gson: Gson

    init {
        val gsonBuilder = GsonBuilder()
        // Classes with no @Expose fields are written as empty objects, and their fields are not
        // filled when parsing.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation()
        gsonBuilder.registerTypeAdapter(
            DateTime::class.java,
            DateTimeTypeAdapter()
        )
        gsonBuilder.registerTypeAdapter(
            ByteArray::class.java,
            ByteArrayTypeAdapter()
        )
        // This is registered only as a serializer, so parsing RidingLogData still uses Gson's
        // reflective handling under the @Expose rule.
        gsonBuilder.registerTypeAdapter(RidingLogData::class.java,
            RidingLogSerializer()
        )
        gson = gsonBuilder.create()
    }

    fun <T> deserialize(json: String?, clazz: Class<T>): T =
        gson.fromJson(json, clazz)

    /**
     * Only JsonSyntaxException is caught. A JsonParseException thrown by the adapters below, such
     * as for a non-string date, still propagates.
     */
    fun <T> fromJson(json: String?, clazz: Class<T>): T? = try {
        deserialize<T>(json, clazz)
    } catch (e: JsonSyntaxException) {
        L.e(TAG, "get wrong syntax")
        null
    }

    fun serialize(obj: Any): String = gson.toJson(obj)

    const val TAG = "JsonUtils"



    private class RidingLogSerializer : JsonSerializer<RidingLogData> {
        override fun serialize(
            data: RidingLogData,
            type: Type,
            context: JsonSerializationContext
        ): JsonElement {
            val jsonObject = JsonObject()
            jsonObject.add("rpm", context.serialize(data.rpm))
            jsonObject.add("inputTorque", context.serialize(data.inputTorque))
            jsonObject.add("outputTorque", context.serialize(data.outputTorque))
            jsonObject.add("distance", context.serialize(data.distance))
            jsonObject.add("pollingTimeMills", context.serialize(data.pollingTimeMills))
            jsonObject.add("longitude", context.serialize(data.longitude))
            jsonObject.add("latitude", context.serialize(data.latitude))
            jsonObject.add("regenStatus", context.serialize(data.regenStatus))

            return jsonObject
        }
    }

    private class DateTimeTypeAdapter : JsonSerializer<DateTime>, JsonDeserializer<DateTime> {

        companion object {
            /**
             * The printed text always ends in "Z" with three fraction digits, and serialize relies
             * on that.
             */
            private val FMT: DateTimeFormatter =
                ISODateTimeFormat.dateTime().withZoneUTC()
        }

        override fun deserialize(
            json: JsonElement, type: Type,
            context: JsonDeserializationContext
        ): DateTime? {
            if (json !is JsonPrimitive) {
                throw JsonParseException("The date time should be a string value")
            }

            // Bring the value into the ISO form with milliseconds and a zone
            var timeStr = json.asString
            // Trace: "…T10:00:00Z" has no dot, so it becomes "…T10:00:00.000Z". "…T10:00:00.123"
            // has a dot but no zone, so it becomes "…T10:00:00.123Z". A value with neither a dot
            // nor a "Z" is left unchanged.
            if (!timeStr.contains(".")) {
                timeStr = timeStr.replace("Z", ".000Z")
            } else if (!timeStr.contains("+") && !timeStr.contains("Z")) {
                timeStr = timeStr + "Z"
            }
            // Unparseable text yields a null field instead of an exception.
            return try {
                DateTime.parse(timeStr,
                    FMT
                )
            } catch (e: Exception) {
                null
            }
        }

        override fun serialize(
            src: DateTime?, typeOfT: Type,
            context: JsonSerializationContext
        ): JsonElement {
            val buffer = StringBuffer()
            FMT.printTo(buffer, src)
            // Replace the trailing "Z" with extra fraction digits followed by "Z"
            val length = buffer.length
            // Trace: "…T10:00:00.123Z" loses its "Z" and becomes "…T10:00:00.1230000Z", which has
            // seven fraction digits.
            return JsonPrimitive(buffer.deleteCharAt(length - 1).append("0000Z").toString())
        }

    }

    /**
     * Both directions hand the string form to Utils, so byte arrays travel as JSON strings, not as
     * arrays of numbers.
     */
    private class ByteArrayTypeAdapter : JsonSerializer<ByteArray>, JsonDeserializer<ByteArray> {

        override fun deserialize(
            json: JsonElement, type: Type,
            context: JsonDeserializationContext
        ): ByteArray? {
            if (json !is JsonPrimitive) {
                throw JsonParseException("The byte[] should be a string value")
            }
            val jsonValue = json.asString
            return Utils.base64ToByteArray(jsonValue)
        }

        override fun serialize(
            src: ByteArray?, type: Type,
            context: JsonSerializationContext
        ): JsonElement {
            return JsonPrimitive(Utils.byteArrayToBase64(src!!))
        }
    }
}
