package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadCallback
import java.util.concurrent.atomic.AtomicInteger

internal class ModelDownloadCoroutine(
  private val downloader: FeatureDownloadManager,
  private val modelSpec: Feature,
  private val callback: DownloadCallback,
  private val attemptCounter: AtomicInteger,
  private val attemptIndex: Int,
) {
  // Starts the feature download; the resuming operation id is left at its default.
  suspend operator fun invoke() {
    // Each invocation builds a new wrapper around the same attemptCounter, attemptIndex and
    // callback.
    val retryingCallback = RetryingDownloadCallback(attemptCounter, attemptIndex, callback)
    // The caller's callback is reached only through the wrapper, so a stale attempt stays silent.
    downloader.downloadFeature(
      modelSpec,
      retryingCallback,
      isMajorFeature = true,
    ) {}
  }
}
