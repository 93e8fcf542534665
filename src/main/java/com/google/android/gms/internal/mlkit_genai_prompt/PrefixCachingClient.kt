/*
 * Runs generation that reuses a cached prompt prefix, on top of the zzaxs base. generateWithPrefix
 * stores the prefix parameters in a concurrent map keyed by the request, calls zzN, and then
 * removes the entry. zze reads that entry back and attaches options built from the prefix text and
 * a file descriptor. As a result, zze fails unless a generateWithPrefix call for an equal request
 * is still in progress.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.StreamingCallback
import com.google.mlkit.genai.prompt.GenerateContentRequest

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher

class PrefixCachingClient(
    feature: Int,
    executorService: ExecutorService,
    eventLogger: zzawv,
) : zzaxs(executorService, feature, -1, eventLogger) {
    /**
     * Two concurrent calls with equal requests share one entry, and whichever call finishes first
     * removes it for both.
     */
    private val prefixParams = ConcurrentHashMap<GenerateContentRequest, zzaco>()

    private val scope = CoroutineScope(zzq().asCoroutineDispatcher())

    suspend fun generateWithPrefix(
        input: zzacq,
        prefixParameters: zzaco,
        streamingCallback: StreamingCallback?,
    ): zzace {
        prefixParams[input.zza()] = prefixParameters
        try {
            return zzN(input, streamingCallback) as zzace
        } finally {
            // Removing the entry in finally stops a failed call from leaving stale parameters
            // behind.
            prefixParams.remove(input.zza())
        }
    }

    override fun zzd(aiCoreClient: zzdv, aiFeature: zzed): zzec {
        return zziw.zzz(zziz.zzd(aiCoreClient).zzc(aiFeature).zzd())
    }

    @Throws(GenAiException::class)
    override fun zze(requestWrapper: zzacq, streamingCallback: StreamingCallback?): zzacq {
        val params =
            prefixParams[requestWrapper.zza()]
                ?: throw GenAiException(
                    "Prefix parameters not found for request",
                    null,
                    -103,
                )
        // An empty prefix is rejected with code 0, before the descriptor is checked.
        if (params.zza().isEmpty()) {
            throw GenAiException(
                "Prompt prefix is empty",
                null,
                0,
            )
        }
        val descriptor =
            params.zzc()
                ?: throw GenAiException(
                    "File descriptor to read is null",
                    null,
                    -103,
                )
        val aicoreFpdOptions =
            zzii.zzf()
                .zza(params.zza())
                .zzb(descriptor)
                .zzf()
        return zzaap.zzg(requestWrapper, streamingCallback, aicoreFpdOptions)
    }

    override fun zzf(aicoreResult: zziq): zzace {
        return zzaap.zzf(aicoreResult)
    }

    /**
     * Only a GenAiException from the base becomes 0; other exceptions still propagate.
     */
    override suspend fun zza(): Int {
        return try {
            super.zza()
        } catch (e: GenAiException) {
            0
        }
    }
}
