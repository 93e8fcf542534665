/*
 * Binds an owner and one request, so invoking the call suspends on owner.runGenerateContent for
 * that request.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.prompt.GenerateContentRequest

internal class GenerateContentCall(
    private val owner: zzabx,
    private val request: GenerateContentRequest,
) {
    suspend operator fun invoke() = owner.runGenerateContent(request)
}
