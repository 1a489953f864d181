/*
 * Converts between a JSONArray of objects sharing the same keys and a flat array holding the key
 * count, then the key names, then each object's values in that key order, row after row. pack
 * takes the key set from the first object and unpack rebuilds objects from that header. Both
 * return null for null input and report any malformed list with UnsupportedListException.
 */
package com.galmetia.smartwheel.utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Jsonh {

    /**
     * 將按照key排序的JSONObject，轉換成Array
     * 可能拋出的例外: UnsupportedListException
     */
    fun pack(origin: JSONArray?): JSONArray? {

        // 當list為null，轉換結果仍為null
        if (origin == null) {
            return null
        }

        // 當list為空或無key時，會拋例外
        if (origin.length() < 1) {
            throw UnsupportedListException()
        }
        val length: Int
        length = try {
            origin.getJSONObject(0).length()
        } catch (e: JSONException) {
            throw UnsupportedListException(e)
        }

        // 當list為空或無key時，會拋例外
        if (length < 1) {
            throw UnsupportedListException()
        }

        // 建立result
        val result = JSONArray()
        // For two objects with keys a and b the layout is [2, "a", "b", a1, b1, a2, b2].
        result.put(length)

        // 紀錄所有key
        val keys = arrayOfNulls<String>(length)
        try {
            // Key order is whatever the first object's iterator yields; later objects are read in
            // that order, and any extra keys they hold are dropped.
            val keysIterator = origin.getJSONObject(0).keys()
            var counter = 0
            while (keysIterator.hasNext()) {
                keys[counter] = keysIterator.next()
                result.put(keys[counter])
                counter++
            }
        } catch (e: JSONException) {
            throw UnsupportedListException(e)
        }

        // 將每個的values放到result
        val listLength = origin.length()
        for (i in 0 until listLength) {
            for (j in 0 until length) {
                try {
                    // get throws when a later element lacks one of the first object's keys or is
                    // not an object, and that becomes UnsupportedListException.
                    result.put(origin.getJSONObject(i).get(keys[j]))
                } catch (e: JSONException) {
                    throw UnsupportedListException(e)
                }
            }
        }
        return result
    }

    /**
     * 將打包過的JSONArray，轉換成歸還成JSONObject
     * 可能拋出的例外: UnsupportedListException
     * 注意：每個key必須具有相同數量的values
     */
    fun unpack(packed: JSONArray?): JSONArray? {

        // 當list為null，轉換結果仍為null
        if (packed == null) {
            return null
        }
        val length = packed.length()
        val keyCount: Int
        try {
            // The length test short-circuits, so getInt is never called on an empty array; a
            // non-numeric header also lands in the catch.
            if (length < 1 || packed.getInt(0) < 1) {
                throw UnsupportedListException()
            } else {
                keyCount = packed.getInt(0)
            }
        } catch (e: JSONException) {
            throw UnsupportedListException(e)
        }

        // 檢查json的長度是否相符
        if ((length - 1) % keyCount != 0) {
            throw UnsupportedListException()
        }
        // Counts the key row too, so [2,"a","b",1,2,3,4] gives 3, and rows 1 and 2 are rebuilt as
        // objects.
        val valueCount = (length - 1) / keyCount
        val result = JSONArray()

        // 建立每個json
        for (i in 1 until valueCount) {
            val newJson = JSONObject()

            // 將values套入json
            for (j in 0 until keyCount) {
                try {
                    // Key j sits at index j+1 and row i's value at i*keyCount+j+1; with keyCount
                    // 2, row 1 reads indexes 3 and 4.
                    newJson.put(packed.getString(j + 1), packed.get(i * keyCount + j + 1))
                } catch (e: JSONException) {
                    throw UnsupportedListException(e)
                }
            }

            // 將json加入result
            result.put(newJson)
        }
        return result
    }
}
