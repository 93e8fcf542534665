/*
 * Builds AiCore requests from zzaco prompts. zze rejects an empty prompt prefix or a null file
 * descriptor, then assembles options and a zzim request. Those options carry a result callback
 * that finds the request's zzre in the shared zzb map. zzd builds the feature object for a client,
 * zzf accepts every result, and zza reports GenAiException as 0.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.StreamingCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher

class zzyg(
  concurrency: Int,
  aiCoreExecutor: ExecutorService?,
  eventLogger: zzawv,
) :
  zzaxs(
    aiCoreExecutor,
    concurrency,
    /* featureId= */ -1,
    eventLogger,
  ),
  AutoCloseable {

  /**
   * Keyed by the zzaco request object itself, so key equality follows zzaco's equals and hashCode.
   * When zze's callback finds no entry for its request, the result is dropped.
   */
  private val zzb = ConcurrentHashMap<zzaco, zzre>()

  init {
    CoroutineScope(getWorkerExecutor().asCoroutineDispatcher())
  }

  override fun zzd(aiCoreClient: zzdv, aiFeature: zzed): zzec {
    val builder = zziz.zzd(aiCoreClient)
    builder.zzc(aiFeature)

    return zziw.zzz(builder.zzd())
  }

  @Throws(GenAiException::class)
  override fun zze(
    request: zzaco,
    callback: StreamingCallback?,
  ): zzim {
    val promptPrefix = request.zza()
    // The prefix is checked before the descriptor, so a request missing both reports the code 0
    // prefix error, not -103.
    if (promptPrefix.isEmpty()) {
      throw GenAiException("Prompt prefix is empty", null, 0)
    }

    val fileDescriptor =
      request.zzb()
        ?: throw GenAiException("File descriptor to write is null", null, -103)

    val optionsBuilder = zzii.zzf()
    optionsBuilder.zzc(1)
    optionsBuilder.zzd(fileDescriptor)

    // The lambda captures the request, not a zzre, so the map lookup happens only when a result is
    // delivered. An entry added to zzb after zze returns still receives the result.
    optionsBuilder.zze { result -> zzb[request]?.zzh(result) }
    val aiCoreOptions = optionsBuilder.zzf()

    val requestBuilder = zzim.zzy()
    requestBuilder.zzq(aiCoreOptions)
    requestBuilder.zza(promptPrefix)

    return requestBuilder.build()
  }

  override suspend fun zza(): Int {
    try {
      // super.zza already logs and maps GenAiException to 0. This catch gives the same 0 without
      // logging.
      return super.zza()
    } catch (e: GenAiException) {
      return 0
    }
  }

  /**
   * Every AiCore result is accepted without inspecting it.
   */
  override fun zzf(aicoreResult: zziq): Boolean {
    return true
  }
}
