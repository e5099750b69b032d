/*
 * Offers a room configuration entry point whose block is accepted but never invoked.
 */
package io.telvetor.sdk

public class DatabaseNoOpConfig {
    public fun room(block: DatabaseRoomNoOpConfig.() -> Unit = {}) { }
}
