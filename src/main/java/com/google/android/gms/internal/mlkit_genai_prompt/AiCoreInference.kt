/*
 * Specializes the zzaxs base for one feature, passing the executor, the feature and a fixed -1.
 * zzaap.zzg builds requests with no extra options, zzaap.zzf converts results, and zzd builds the
 * connection from the client and the feature.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.StreamingCallback

import java.util.concurrent.ExecutorService

import kotlinx.coroutines.guava.await

class AiCoreInference(feature: Int, executorService: ExecutorService, eventLogger: zzawv) :
    zzaxs(executorService, feature, -1, eventLogger) {
    override fun zze(requestWrapper: zzacq, streamingCallback: StreamingCallback?): zzacq {
        return zzaap.zzg(requestWrapper, streamingCallback, null)
    }

    override fun zzf(aicoreResult: zziq): zzace {
        return zzaap.zzf(aicoreResult)
    }

    // Fetches the metadata of the connected LLM service.
    @Throws(GenAiException::class)
    suspend fun awaitFutureStatus(): Any =
        (zzp().await() as zziw).zzA().await()

    override fun zzd(aiCoreClient: zzdv, aiFeature: zzed): zzec {
        return zziw.zzz(zziz.zzd(aiCoreClient).zzc(aiFeature).zzd())
    }
}
