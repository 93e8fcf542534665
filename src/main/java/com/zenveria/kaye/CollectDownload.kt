/*
 * Collects the model download flow and turns each status into a percentage in downloadPct, where
 * null hides progress. Reported or thrown failures clear it and show a toast, while cancellation
 * is rethrown.
 */
package com.zenveria.kaye

import androidx.compose.runtime.MutableState
import com.google.firebase.ai.ondevice.DownloadStatus
import kotlinx.coroutines.CancellationException

/** Downloads the on-device model, showing its progress in [downloadPct]. */
private suspend fun MainActivity.collectDownload(downloadPct: MutableState<Int?>) {
    // Starts at 1 so progress arriving before DownloadStarted cannot divide by zero.
    var total = 1L
    try {
        ai.download().collect { status ->
            when (status) {
                is DownloadStatus.DownloadStarted -> {
                    total = status.bytesToDownload; downloadPct.value = 0
                }
                is DownloadStatus.DownloadInProgress -> {
                    // For example, 50 of 200 bytes gives 25; the value stays at 99 or below until
                    // completion clears it.
                    downloadPct.value = (status.totalBytesDownloaded * 100 / total).toInt().coerceIn(0, 99)
                }
                is DownloadStatus.DownloadFailed -> {
                    downloadPct.value = null
                    setToast("Download failed.")
                }
                DownloadStatus.DownloadCompleted -> downloadPct.value = null
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        downloadPct.value = null
        setToast("Download failed.")
    }
}
