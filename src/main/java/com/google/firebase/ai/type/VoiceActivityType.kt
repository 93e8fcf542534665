package com.google.firebase.ai.type

import android.util.Log

/** The type of the voice activity signal. */
public class VoiceActivityType private constructor(internal val value: String) {

  /**
   * Compares only the wrapped string, and hashCode hashes that same string, keeping the two
   * consistent.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is VoiceActivityType) return false
    return other.value == value
  }

  override fun hashCode(): Int {
    return value.hashCode()
  }

  override fun toString(): String {
    return "VoiceActivityType($value)"
  }

  public companion object {
    /** Internal unknown value. */
    @JvmField public val UNKNOWN: VoiceActivityType = VoiceActivityType("TYPE_UNSPECIFIED")

    /** Type of signal indicating that voice activity was detected in the audio stream. */
    @JvmField public val ACTIVITY_START: VoiceActivityType = VoiceActivityType("ACTIVITY_START")

    /**
     * Type of signal indicating that voice activity was no longer detected in the audio stream.
     */
    @JvmField public val ACTIVITY_END: VoiceActivityType = VoiceActivityType("ACTIVITY_END")

    /**
     * Maps a wire string to one of the three shared instances. Null, "TYPE_UNSPECIFIED" and
     * unrecognised strings all become UNKNOWN, so callers never get null.
     */
    internal fun fromValue(value: String?): VoiceActivityType =
      when {
        value == null || value == UNKNOWN.value -> UNKNOWN
        value == ACTIVITY_START.value -> ACTIVITY_START
        value == ACTIVITY_END.value -> ACTIVITY_END
        else -> {
          Log.w("VoiceActivityType", "Unknown VoiceActivityType value: $value")
          UNKNOWN
        }
      }
  }
}
