package io.telvetor.sdk.debugfeedback.consent

import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.debugfeedback.internal.logError
import io.telvetor.sdk.debugfeedback.internal.logWarning
import io.telvetor.sdk.plugins.debugfeedback.TelvetorDebugFeedbackPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

private const val TAG = "TelvetorDebugFeedback"

/**
 * Subscribes to [TelvetorDebugFeedbackPlugin.policyUpdates] and forwards each emission to
 * [ConsentPolicyReceiver.onPolicyJson] so the central policy is cached on-device.
 *
 * The bridge is fire-and-forget: it starts in [Dispatchers.Default] and lives for
 * the process lifetime.
 */
object ConsentPolicyBridge {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var attached = false

    /**
     * Starts collecting policy updates. Safe to call multiple times (subsequent calls no-op).
     */
    fun attach() {
        // The flag is set before launching, so if the first launch finds no plugin, later calls
        // still return here and nothing retries.
        if (attached) return
        attached = true
        scope.launch {
            try {
                val plugin = Telvetor.instance?.getPlugin(TelvetorDebugFeedbackPlugin::class)
                if (plugin == null) {
                    logWarning(TAG, "ConsentPolicyBridge: Telvetor.instance was null at attach time — policy updates will not be received this session")
                    return@launch
                }
                forward(plugin.policyUpdates)
            } catch (t: Throwable) {
                // Reached on failures from plugin lookup or from the flow itself; collection then
                // stops for the process.
                logWarning(TAG, "ConsentPolicyBridge: failed to attach — ${t::class.simpleName}: ${t.message}")
            }
        }
    }

    /**
     * Collects [policyUpdates] and forwards each emitted JSON to [ConsentPolicyReceiver].
     */
    internal suspend fun forward(
        policyUpdates: Flow<String>,
        store: ConsentStore = createConsentStore(),
    ) {
        // Suspends for as long as the flow emits; a failing update is logged and collection
        // continues with the next one.
        policyUpdates.collect { policyJson ->
            try {
                ConsentPolicyReceiver.onPolicyJson(policyJson, store)
            } catch (t: Throwable) {
                logError(TAG, "ConsentPolicyBridge: failed to apply policy update", t)
            }
        }
    }
}
