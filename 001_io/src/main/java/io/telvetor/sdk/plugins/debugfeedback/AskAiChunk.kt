/*
 * Pairs a text delta with the request ID it belongs to, as an immutable value.
 */
package io.telvetor.sdk.plugins.debugfeedback

data class AskAiChunk(
  val requestId: String,
  val delta: String,
)
