package com.google.android.gms.internal.mlkit_genai_prompt

import android.util.Log
import com.google.mlkit.genai.common.DownloadCallback
import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Manages downloading a major feature and its optional features.
 *
 * Failed downloads are logged and the failed feature is remembered, so that it is
 * skipped when the combined status is checked.
 */
internal class FeatureDownloadManager(
  private val majorFeature: Feature,
  private val optionalFeatures: List<Feature>
) {
  private val failedFeatures = mutableMapOf<Feature, Boolean>()

  /**
   * Returns the combined status of the major feature and the optional features.
   *
   * If the major feature reports 0, 0 is returned. Optional features that failed count as 0.
   * Otherwise 1 is returned if any status is 1, then 2 if any status is 2, else 3.
   */
  suspend fun checkFeatureStatus(): Int {
    val majorStatus = majorFeature.checkStatus()
    // A major status of 0 returns at once, so the optional features are not checked at all.
    if (majorStatus == 0) {
      return 0
    }
    // Failed optional features read as 0 and their checkStatus is not called. A 0 never matches 1
    // or 2, so it cannot lower the result below 3 by itself.
    val optionalStatuses =
      optionalFeatures.map { feature ->
        if (failedFeatures[feature] == true) 0 else feature.checkStatus()
      }
    // 1 outranks 2, and 2 outranks 3. For example, major 2 with optionals [3, 1] gives 1, and
    // major 3 with optionals [failed, 2] gives 2.
    if (majorStatus == 1 || optionalStatuses.any { it == 1 }) {
      return 1
    }
    if (majorStatus == 2 || optionalStatuses.any { it == 2 }) {
      return 2
    }
    return 3
  }

  /** Downloads the major feature and the optional features, reporting to [callback]. */
  suspend fun download(callback: DownloadCallback) {
    // coroutineScope returns only after every launched download finishes. An exception other than
    // GenAiException cancels the other downloads and is rethrown.
    coroutineScope {
      val majorDownload = CompletableDeferred<Any?>()
      launch { downloadFeature(majorFeature, callback, true, majorDownload) {} }
      for (feature in optionalFeatures) {
        launch { downloadFeature(feature, callback) {} }
      }
    }
  }

  /**
   * Executes the download for a single feature.
   *
   * A [FeatureDownloadCallback] is passed to the feature's download method. If the download
   * throws a [GenAiException], the failure is handled, [downloadJob] is completed exceptionally
   * and [onComplete] is invoked.
   */
  suspend fun downloadFeature(
    feature: Feature,
    externalCallback: DownloadCallback,
    isMajorFeature: Boolean = false,
    downloadJob: kotlinx.coroutines.CompletableDeferred<Any?>? = null,
    onComplete: () -> Unit
  ) {
    try {
      val feature_callback =
        FeatureDownloadCallback(
          isMajorFeature,
          externalCallback,
          downloadJob,
          this,
          feature,
          onComplete
        )
      // Only a GenAiException thrown from this call is caught here. Any other exception
      // propagates.
      feature.download(feature_callback)
    } catch (e: GenAiException) {
      // The failure is recorded before downloadJob and onComplete run, so code they trigger
      // already sees isFeatureFailed return true.
      handleDownloadFailure(feature, e, externalCallback)
      downloadJob?.completeExceptionally(e)
      onComplete.invoke()
    }
  }

  private fun handleDownloadFailure(
    feature: Feature,
    exception: GenAiException,
    externalCallback: DownloadCallback
  ) {
    // Entries are only ever set to true and never removed, so a failed feature stays failed for
    // the life of this manager.
    failedFeatures[feature] = true
    Log.w("DownloadManager", "Failed to download feature: ${feature}", exception)
    // Only a major-feature failure reaches the caller's callback. Optional failures are just
    // logged.
    if (feature == majorFeature) {
      externalCallback.onDownloadFailed(exception)
    }
  }

  fun isFeatureFailed(feature: Feature) = failedFeatures[feature] == true
}
