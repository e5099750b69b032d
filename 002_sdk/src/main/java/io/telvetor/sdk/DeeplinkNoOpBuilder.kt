/*
 * Stores the label and description, while param calls discard their arguments entirely.
 */
package io.telvetor.sdk

public class DeeplinkNoOpBuilder {
    public var label: String? = null
    public var description: String? = null

    public fun param(name: String, autoComplete: List<String> = emptyList()) { }
}
