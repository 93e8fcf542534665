// Stand-in for Firebase AI Logic (the Gemini service can't be had here): a cloud call fails at once, so the
// app's own fallbacks answer; on-device generation goes through the ML Kit parts to the AICore stand-in.
package com.google.firebase.ai

import com.google.android.gms.internal.mlkit_genai_prompt.GenerateContentCall
import com.google.firebase.Firebase
import com.google.firebase.ai.ondevice.FirebaseAIOnDevice
import com.google.firebase.ai.type.Content
import com.google.firebase.ai.type.GenerateContentResponse
import com.google.firebase.ai.type.GenerationConfig
import com.google.firebase.ai.type.GenerativeBackend
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.prompt.GenerateContentRequest

enum class InferenceMode { PREFER_ON_DEVICE, ONLY_ON_DEVICE, ONLY_IN_CLOUD, PREFER_IN_CLOUD }

enum class InferenceSource { ON_DEVICE, IN_CLOUD }

class OnDeviceConfig(val mode: InferenceMode, val maxOutputTokens: Int? = null, val temperature: Float? = null)

class FirebaseAIException(message: String) : Exception(message)

class FirebaseAI internal constructor(val backend: GenerativeBackend) {
    fun generativeModel(modelName: String, generationConfig: GenerationConfig? = null, onDeviceConfig: OnDeviceConfig? = null) =
        GenerativeModel(modelName, generationConfig, onDeviceConfig)
}

fun Firebase.ai(backend: GenerativeBackend = GenerativeBackend.googleAI()) = FirebaseAI(backend)

/**
 * generationConfig is kept but never read in this stub, while Firebase AI Logic applies it to each
 * request it sends.
 */
class GenerativeModel internal constructor(
    private val modelName: String,
    private val generationConfig: GenerationConfig?,
    private val onDeviceConfig: OnDeviceConfig?,
) {
    suspend fun generateContent(prompt: Content): GenerateContentResponse =
        when (onDeviceConfig?.mode ?: InferenceMode.ONLY_IN_CLOUD) {
            InferenceMode.ONLY_ON_DEVICE -> onDevice(prompt)
            InferenceMode.ONLY_IN_CLOUD -> cloud()
            InferenceMode.PREFER_ON_DEVICE -> try { onDevice(prompt) } catch (_: GenAiException) { cloud() }
            InferenceMode.PREFER_IN_CLOUD -> try { cloud() } catch (_: FirebaseAIException) { onDevice(prompt) }
        }

    // Every cloud request throws here, where Firebase AI Logic would call Gemini, so ONLY_IN_CLOUD
    // always fails and PREFER_IN_CLOUD always runs on device.
    private fun cloud(): Nothing =
        throw FirebaseAIException("No Gemini service is reachable from this machine ($modelName)")

    private suspend fun onDevice(prompt: Content): GenerateContentResponse {
        val result = GenerateContentCall(FirebaseAIOnDevice.client, GenerateContentRequest(prompt.text()))()
        return GenerateContentResponse(result.zza(), InferenceSource.ON_DEVICE)
    }
}
