package com.google.firebase.ai.generativemodel

import com.google.firebase.ai.ondevice.interop.FunctionDeclaration
import com.google.firebase.ai.ondevice.interop.FunctionSchema
import com.google.firebase.ai.type.AutoFunctionDeclaration
import com.google.firebase.ai.type.JsonSchema
import com.google.firebase.ai.type.Schema
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Converts a `kotlinx.serialization.json.JsonElement` to an `Any`.
 *
 * This function takes a `JsonElement` and returns the representation of the
 * wrapped value in a Kotlin `Any`. The conversion is performed recursively until the function
 * reaches a primitive value. If the element is a null, the function returns null.
 */
internal fun JsonElement.toAny(): Any? {
  // Arrays become Lists and objects become Maps, converted recursively. associate keeps the
  // object's key order.
  return when (this) {
    is JsonNull -> null
    is JsonPrimitive -> {
      // Quoted values stay strings even when they look numeric, so "5" stays the String "5".
      if (this.isString) {
        this.content
      } else {
        // Order matters: Boolean first, then Int before Long, so 5 becomes Int and 3000000000
        // becomes Long. 1.5 becomes Double. Anything none of these parse stays as its raw content
        // string.
        this.booleanOrNull ?: this.intOrNull ?: this.longOrNull ?: this.doubleOrNull
          ?: this.content
      }
    }
    is JsonArray -> this.map { it.toAny() }
    is JsonObject -> this.entries.associate { (key, value) -> key to value.toAny() }
  }
}

/** Converts a [Schema] to the on-device [FunctionSchema]. */
private fun Schema.toInterop(): FunctionSchema =
  FunctionSchema(
    type = this.type,
    description = this.description,
    properties = this.properties?.mapValues { it.value.toInterop() } ?: mapOf(),
    required = this.required ?: listOf(),
    enum = this.enum,
    nullable = this.nullable,
    items = this.items?.toInterop()
  )

/** Converts a function declaration to the on-device [FunctionDeclaration]. */
private fun com.google.firebase.ai.type.FunctionDeclaration.toInterop(): FunctionDeclaration =
  FunctionDeclaration(
    name = this.name,
    description = this.description,
    parameters = this.schema.toInterop()
  )

/** Converts a [JsonSchema] to the on-device [FunctionSchema]. */
private fun JsonSchema<out Any?>.toInterop(): FunctionSchema =
  FunctionSchema(
    type = this.type,
    description = this.description,
    properties = this.properties?.mapValues { it.value.toInterop() } ?: mapOf(),
    required = this.required ?: listOf(),
    enum = this.enum,
    nullable = this.nullable,
    items = this.items?.toInterop()
  )

/** Converts an [AutoFunctionDeclaration] to the on-device [FunctionDeclaration]. */
private fun AutoFunctionDeclaration<*, *>.toInterop(): FunctionDeclaration =
  FunctionDeclaration(
    name = this.name,
    description = this.description,
    parameters = this.inputSchema.toInterop()
  )
