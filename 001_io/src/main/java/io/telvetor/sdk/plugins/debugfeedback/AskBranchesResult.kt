/*
 * Holds a list of branch names together with one default string.
 */
package io.telvetor.sdk.plugins.debugfeedback

data class AskBranchesResult(
  val branches: List<String>,
  val default: String,
)
