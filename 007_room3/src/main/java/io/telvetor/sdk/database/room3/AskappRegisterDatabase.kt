/*
 * Both registration overloads accept a display name and an object, and do nothing.
 */
package io.telvetor.sdk.database.room3

fun telvetorRegisterDatabase(displayName: String, database: Any) {
    // No-op
}

/**
 * Two-argument calls resolve to the overload above, so this one needs an explicit Boolean.
 */
fun telvetorRegisterDatabase(displayName: String, openHelper: Any, dummy: Boolean = true) {
    // No-op
}
