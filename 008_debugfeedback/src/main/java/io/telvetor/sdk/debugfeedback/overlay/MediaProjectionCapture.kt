/*
 * Declares a tag string that only this file can use, by convention for log messages.
 */
package io.telvetor.sdk.debugfeedback.overlay

private val TAG = "MediaProjectionCapture"
