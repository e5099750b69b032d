/*
 * Accepts deeplink declarations without invoking the builder block or recording anything.
 */
package io.telvetor.sdk

public class DeeplinksNoOpConfig {
    public fun deeplink(
        link: String,
        label: String? = null,
        description: String? = null,
        block: DeeplinkNoOpBuilder.() -> Unit = {},
    ) { }
}
