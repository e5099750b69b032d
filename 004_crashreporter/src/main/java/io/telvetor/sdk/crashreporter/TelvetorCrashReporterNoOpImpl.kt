/*
 * Fulfils the crash reporter contract with empty bodies, so connection events, messages and
 * crash-handler setup are ignored; only the key holds a value.
 */
package io.telvetor.sdk.crashreporter

import io.telvetor.sdk.TelvetorPlugin

/**
 * No-op implementation of the crash reporter plugin.
 */
class TelvetorCrashReporterNoOpImpl : TelvetorPlugin, TelvetorCrashReporterPlugin {

    override val key: String = "CRASH_REPORTER"

    override suspend fun onConnectedToServer() {
    }

    override suspend fun onMessageReceived(method: String, body: String) {
    }

    override fun setupCrashHandler() {
    }

}
