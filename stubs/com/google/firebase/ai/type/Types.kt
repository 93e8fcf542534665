// Stand-in for Firebase AI Logic's types (not served here): only what Kaye and the on-device parts use.
package com.google.firebase.ai.type

import android.graphics.Bitmap
import com.google.firebase.ai.InferenceSource

class GenerativeBackend private constructor(val name: String) {
    companion object { fun googleAI() = GenerativeBackend("googleAI") }
}

class Content(val role: String?, val parts: List<Any>) {
    fun text() = parts.filterIsInstance<String>().joinToString("\n")

    class Builder(private val role: String?) {
        private val parts = mutableListOf<Any>()
        fun addText(text: String) = apply { parts += text }
        fun addImage(image: Bitmap) = apply { parts += image }
        fun build() = Content(role, parts.toList())
    }
}

fun content(role: String? = "user", init: Content.Builder.() -> Unit) = Content.Builder(role).apply(init).build()

class GenerateContentResponse(val text: String?, val inferenceSource: InferenceSource)

class GenerationConfig(val responseMimeType: String?, val responseSchema: Schema?, val temperature: Float?, val maxOutputTokens: Int?) {
    class Builder {
        var responseMimeType: String? = null
        var responseSchema: Schema? = null
        var temperature: Float? = null
        var maxOutputTokens: Int? = null
        fun build() = GenerationConfig(responseMimeType, responseSchema, temperature, maxOutputTokens)
    }
}

fun generationConfig(init: GenerationConfig.Builder.() -> Unit) = GenerationConfig.Builder().apply(init).build()

class Schema(
    val type: String,
    val description: String? = null,
    val properties: Map<String, Schema>? = null,
    val required: List<String>? = null,
    val enum: List<String>? = null,
    val nullable: Boolean? = null,
    val items: Schema? = null,
) {
    companion object {
        /**
         * An optional name that is not among the properties is ignored here, while Firebase AI
         * Logic rejects it with IllegalArgumentException.
         */
        fun obj(properties: Map<String, Schema>, optionalProperties: List<String> = emptyList()) =
            Schema("OBJECT", properties = properties, required = properties.keys.filter { it !in optionalProperties })
        fun enumeration(values: List<String>) = Schema("STRING", enum = values)
        fun str() = Schema("STRING")
        fun numDouble() = Schema("NUMBER")
        fun boolean() = Schema("BOOLEAN")
        fun array(items: Schema) = Schema("ARRAY", items = items)
    }
}

class JsonSchema<T>(
    val type: String,
    val description: String? = null,
    val properties: Map<String, JsonSchema<*>>? = null,
    val required: List<String>? = null,
    val enum: List<String>? = null,
    val nullable: Boolean? = null,
    val items: JsonSchema<*>? = null,
)

class FunctionDeclaration(val name: String, val description: String, val schema: Schema)

class AutoFunctionDeclaration<I, O>(val name: String, val description: String, val inputSchema: JsonSchema<I>)

class SpeechMetadata(val speaker: String?, val style: String?)
