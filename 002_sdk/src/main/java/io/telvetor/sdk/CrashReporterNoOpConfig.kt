/*
 * Holds one flag, false by default, that nothing shown ever reads.
 */
package io.telvetor.sdk

public class CrashReporterNoOpConfig {
    public var catchFatalErrors: Boolean = false
}
