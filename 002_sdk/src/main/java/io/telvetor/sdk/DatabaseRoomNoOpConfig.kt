/*
 * Accepts a database path string and discards it without storing anything.
 */
package io.telvetor.sdk

public class DatabaseRoomNoOpConfig {
    public fun path(path: String) { }
}
