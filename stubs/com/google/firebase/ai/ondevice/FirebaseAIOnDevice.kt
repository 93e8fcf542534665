// Stand-in for Firebase AI Logic's on-device part (not served here): status and download go through the
// ML Kit parts (FeatureDownloadManager, ModelDownloadCoroutine) over the AICore stand-in.
package com.google.firebase.ai.ondevice

import com.google.android.gms.internal.mlkit_genai_prompt.AiCoreInference
import com.google.android.gms.internal.mlkit_genai_prompt.Feature
import com.google.android.gms.internal.mlkit_genai_prompt.FeatureDownloadManager
import com.google.android.gms.internal.mlkit_genai_prompt.ModelDownloadCoroutine
import com.google.android.gms.internal.mlkit_genai_prompt.zzabx
import com.google.android.gms.internal.mlkit_genai_prompt.zzawv
import com.google.mlkit.genai.common.DownloadCallback
import com.google.mlkit.genai.common.GenAiException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

enum class OnDeviceModelStatus { UNAVAILABLE, DOWNLOADABLE, DOWNLOADING, AVAILABLE }

sealed class DownloadStatus {
    class DownloadStarted(val bytesToDownload: Long) : DownloadStatus()
    class DownloadInProgress(val totalBytesDownloaded: Long) : DownloadStatus()
    object DownloadCompleted : DownloadStatus()
    class DownloadFailed(val cause: Exception) : DownloadStatus()
}

object FirebaseAIOnDevice {
    private const val PROMPT_FEATURE = 1
    private val inference = AiCoreInference(PROMPT_FEATURE, Executors.newSingleThreadExecutor(), zzawv())
    private val model = Feature(inference)
    private val downloads = FeatureDownloadManager(model, emptyList())
    private val attempts = AtomicInteger()
    internal val client = zzabx(inference)

    suspend fun checkStatus() = when (downloads.checkFeatureStatus()) {
        1 -> OnDeviceModelStatus.DOWNLOADABLE
        2 -> OnDeviceModelStatus.DOWNLOADING
        3 -> OnDeviceModelStatus.AVAILABLE
        else -> OnDeviceModelStatus.UNAVAILABLE
    }

    fun download(): Flow<DownloadStatus> = callbackFlow {
        val events = object : DownloadCallback {
            override fun onDownloadStarted(bytesToDownload: Long) { trySend(DownloadStatus.DownloadStarted(bytesToDownload)) }
            override fun onDownloadProgress(totalBytesDownloaded: Long) { trySend(DownloadStatus.DownloadInProgress(totalBytesDownloaded)) }
            override fun onDownloadCompleted() { trySend(DownloadStatus.DownloadCompleted); close() }
            override fun onDownloadFailed(e: GenAiException) { trySend(DownloadStatus.DownloadFailed(e)); close() }
        }
        ModelDownloadCoroutine(downloads, model, events, attempts, attempts.incrementAndGet())()
        awaitClose()
    }
}
