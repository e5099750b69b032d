package io.telvetor.sdk.debugfeedback.consent

import io.telvetor.sdk.debugfeedback.TelvetorDebugFeedbackSdk

/**
 * Production [ConsentStore] factory.
 *
 * Returns the [AndroidConsentStore] bound to the SDK app context. If no Context
 * has been bound yet, it falls back to [NoopConsentStore] rather than throwing.
 */
fun createConsentStore(): ConsentStore {
    // The Context is checked only here, so a store created before binding stays Noop after a
    // Context is bound.
    val ctx = TelvetorDebugFeedbackSdk.currentAppContext()
    return if (ctx == null) NoopConsentStore else AndroidConsentStore(ctx)
}
