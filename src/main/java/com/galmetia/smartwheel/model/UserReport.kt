/*
 * Holds a user's problem report about a wheel (category, wheel GUID, description, photo files and
 * error-code path), with Gson field names. The make factory turns content Uris into File objects
 * before building the report.
 */
package com.galmetia.smartwheel.model

import android.net.Uri
import com.galmetia.smartwheel.helper.Utils
import com.google.gson.annotations.SerializedName
import java.io.File

data class UserReport(
    @SerializedName("category")
    val category: Int,
    @SerializedName("wheelGUID")
    val wheelGUID: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("photos")
    val photos: List<File>?,
    @SerializedName("errorCodePath")
    val errorCodePath: String?
) {
    companion object {
        fun make(
            category: Int,
            wheelGUID: String,
            description: String,
            photoUri: List<Uri>?,
            errorCodePath: String?
        ): UserReport {
            // A null photoUri gives an empty list here, so a report built by make never has null
            // photos.
            val photos = mutableListOf<File>()
            photoUri?.forEach {
                // Any Uri whose path Utils.getImagePathFromUri cannot resolve yields null and is
                // skipped without an error.
                Utils.getImagePathFromUri(it)?.let { path -> photos.add(File(path)) }
            }
            return UserReport(
                category,
                wheelGUID,
                description,
                photos,
                errorCodePath
            )
        }
    }
}
