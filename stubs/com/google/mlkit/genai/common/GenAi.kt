// Stand-in for ML Kit GenAI's common types (not served here): only what the ML Kit parts call.
package com.google.mlkit.genai.common

class GenAiException(message: String, cause: Throwable?, val errorCode: Int) : Exception(message, cause)

interface StreamingCallback

interface DownloadCallback {
    fun onDownloadStarted(bytesToDownload: Long)
    fun onDownloadProgress(totalBytesDownloaded: Long)
    fun onDownloadCompleted()
    fun onDownloadFailed(e: GenAiException)
}
