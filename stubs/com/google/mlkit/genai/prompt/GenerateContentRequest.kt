// Stand-in for ML Kit GenAI's prompt request (not served here): the prompt's text.
package com.google.mlkit.genai.prompt

class GenerateContentRequest(val text: String)
