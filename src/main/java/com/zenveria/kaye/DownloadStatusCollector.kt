/*
 * Turns on-device model download events into a 0–100 progress percent held in shared Compose
 * state, and on completion or failure clears it and shows a toast.
 */
package com.zenveria.kaye

import androidx.compose.runtime.MutableState
import com.google.firebase.ai.ondevice.DownloadStatus
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadStatusCollector(
    private var total: Long,
    private val activity: MainActivity,
    private val downloadPct: MutableState<Int?>,
) :
    FlowCollector<DownloadStatus> {
    override suspend fun emit(status: DownloadStatus) {
        // Progress is bytes done times 100 over the started size, clamped to 0..100: 30 of 120
        // bytes gives 25; a zero start size is raised to 1.
        when (status) {
            is DownloadStatus.DownloadStarted -> total = status.bytesToDownload.coerceAtLeast(1)
            is DownloadStatus.DownloadInProgress -> downloadPct.value = ((status.totalBytesDownloaded * 100) / total)
                .toInt().coerceIn(0, 100)
            is DownloadStatus.DownloadCompleted -> {
                downloadPct.value = null
                activity.s.nano = "available"
                activity.setToast("Gemini Nano is ready on this phone.")
            }
            is DownloadStatus.DownloadFailed -> {
                downloadPct.value = null
                activity.setToast("Download failed. Try again on Wi-Fi.")
            }
            else -> Unit
        }
    }
}
