/*
 * Grants screenshot consent only when the exact, case-sensitive category "SCREENSHOT" appears in
 * the list.
 */
package io.telvetor.sdk.debugfeedback.consent

object ScreenshotRetentionPolicy {
    fun isScreenshotConsented(consentCategories: List<String>): Boolean =
        consentCategories.contains("SCREENSHOT")
}
