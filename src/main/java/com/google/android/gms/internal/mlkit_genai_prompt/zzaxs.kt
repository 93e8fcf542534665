/*
 * Turns the future-returning operations behind zzaxl into suspend functions. Each method makes one
 * *Internal call and suspends on the returned ListenableFuture with await, so the future's result
 * is returned directly and its failure is rethrown to the coroutine caller.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.util.Log
import com.google.mlkit.genai.common.DownloadCallback
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.StreamingCallback
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.guava.await

abstract class zzaxs(
  executor: ExecutorService?,
  concurrency: Int,
  featureId: Int,
  eventLogger: zzawv,
) : zzaxl(executor, concurrency, -1, eventLogger) {

  /**
   * A GenAiException from the status future is logged as a warning and reported as 0, so callers
   * cannot tell a 0 status from a failed check. Other exceptions still propagate.
   */
  open suspend fun zza(): Int {
    try {
      return checkFeatureStatusInternal().await()
    } catch (e: GenAiException) {
      Log.w("GenAiProcessorKt", "checkFeatureStatus failed", e)
      return 0
    }
  }

  /**
   * Unlike zza, this and the later methods catch nothing, so a failed future surfaces as an
   * exception from the suspend call.
   */
  @Throws(GenAiException::class)
  suspend fun zzC(): String {
    return getBaseModelNameInternal().await()
  }

  suspend fun zzF(callback: DownloadCallback?) {
    downloadFeatureInternal(callback).await()
  }

  suspend fun zzH() {
    prepareInferenceEngineInternal().await()
  }

  suspend fun zzJ(request: Any?): Any {
    return getTokenInfoInternal(request).await()
  }

  suspend fun zzL(): Int {
    return getTokenCapacityInternal().await()
  }

  suspend fun zzN(request: Any?, callback: StreamingCallback?): Any? {
    return runInferenceInternal(request, callback).await()
  }
}
