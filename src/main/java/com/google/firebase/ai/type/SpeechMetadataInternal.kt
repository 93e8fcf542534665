/*
 * Holds optional speaker and style values in serializable form and converts them to
 * SpeechMetadata.
 */
package com.google.firebase.ai.type

import kotlinx.serialization.Serializable

@Serializable
internal data class SpeechMetadataInternal(
  val speaker: String? = null,
  val style: String? = null,
) {
  /**
   * Passes both fields through unchanged, so missing values stay null.
   */
  internal fun toPublic() = SpeechMetadata(speaker, style)
}
