// Stand-in for Firebase AI Logic's on-device interop types (not served here).
package com.google.firebase.ai.ondevice.interop

class FunctionSchema(
    val type: String,
    val description: String?,
    val properties: Map<String, FunctionSchema>,
    val required: List<String>,
    val enum: List<String>?,
    val nullable: Boolean?,
    val items: FunctionSchema?,
)

class FunctionDeclaration(val name: String, val description: String, val parameters: FunctionSchema)
