/*
 * Downloads a URL asynchronously with one shared OkHttpClient and streams the body into a file
 * named after the URL's last path segment, inside a folder resolved under external storage.
 * download enqueues the call, so OkHttp calls back on a background thread and every listener
 * method runs off the calling thread. While bytes arrive the listener gets whole-number
 * percentages, then onDownloadSuccess with the file's absolute path, or onDownloadFailed on any
 * network, HTTP or file error.
 */
package com.galmetia.smartwheel.utils

import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class DownloadUtil private constructor() {

    interface OnDownloadListener {
        /**
         * 下載成功
         */
        fun onDownloadSuccess(filePath: String?)

        /**
         * @param progress 下載進度
         */
        fun onDownloading(progress: Int)

        /**
         * 下載失敗
         */
        fun onDownloadFailed()
    }

    private val okHttpClient: OkHttpClient

    companion object {
        private var downloadUtil: DownloadUtil? = null

        /**
         * Builds the instance on the first call and returns that same one afterwards.
         */
        fun get(): DownloadUtil? {
            if (downloadUtil == null) {
                downloadUtil = DownloadUtil()
            }
            return downloadUtil
        }
    }

    private fun getNameFromUrl(url: String): String {
        // Takes the text after the last slash, so ".../files/app.apk" gives "app.apk"; with no
        // slash, lastIndexOf is -1 and the whole string is used.
        return url.substring(url.lastIndexOf("/") + 1)
    }

    /**
     * 判斷下載目錄是否存在
     */
    @Throws(IOException::class)
    private fun isExistDir(saveDir: String): String {
        val downloadFile = File(Environment.getExternalStorageDirectory(), saveDir)
        if (!downloadFile.mkdirs()) {
            downloadFile.createNewFile()
        }
        return downloadFile.getAbsolutePath()
    }

    /**
     * 下載文件
     */
    fun download(url: String, saveDir: String, listener: OnDownloadListener) {
        val request: Request = Request.Builder().url(url).build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onDownloadFailed()
            }

            override fun onResponse(call: Call, response: Response) {
                var `is`: InputStream? = null
                val buf = ByteArray(2048)
                var len = 0
                var fos: FileOutputStream? = null
                try {
                    `is` = response.body()!!.byteStream()
                    // A non-2xx status becomes an exception, so the catch reports failure before
                    // any file is opened.
                    if (!response.isSuccessful) throw IOException("HTTP " + response.code())
                    //儲存下載文件的目錄
                    val savePath: String = isExistDir(saveDir)
                    // contentLength is -1 when the server sends no length; progress is then never
                    // reported, but the copy still runs.
                    val total = response.body()!!.contentLength()
                    val file = File(savePath, getNameFromUrl(url))
                    fos = FileOutputStream(file)
                    var sum: Long = 0
                    while (`is`!!.read(buf).also { len = it } != -1) {
                        fos.write(buf, 0, len)
                        sum += len
                        // Example: 1024 of 4096 bytes gives 25.
                        val progress = (sum * 1.0f / total * 100).toInt()
                        //下載中
                        if (total > 0) listener.onDownloading(progress)
                    }
                    fos.flush()
                    //下載完成
                    listener.onDownloadSuccess(file.getAbsolutePath())
                } catch (e: Exception) {
                    // Any exception lands here, including one thrown from onDownloadSuccess.
                    listener.onDownloadFailed()
                } finally {
                    // Each stream is closed in its own try, so a failing close neither skips the
                    // other nor escapes the callback.
                    if (`is` != null) try {
                        `is`!!.close()
                    } catch (e: IOException) {
                    }
                    if (fos != null) try {
                        fos!!.close()
                    } catch (e: IOException) {
                    }
                }
            }
        })
    }

    /**
     * 單例模式實例化
     */
    init {
        // Because get hands out one instance, every download shares this client.
        okHttpClient = OkHttpClient()
    }
}
