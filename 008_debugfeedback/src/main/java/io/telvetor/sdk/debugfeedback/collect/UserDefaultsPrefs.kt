package io.telvetor.sdk.debugfeedback.collect

/**
 * Encodes an [entries] map (already read on the caller's side, from the app's
 * `NSUserDefaults`) as a [PrefsFile]-shaped JSON array. The SDK does not read
 * NSUserDefaults itself; it receives the values from the consuming app and only
 * handles the JSON formatting.
 */
fun userDefaultsPrefsJson(entries: Map<String, String>): String =
    prefsToJson(
        listOf(
            PrefsFile(
                file = "NSUserDefaults",
                entries = entries.map { (k, v) -> PrefEntry(k, v) },
            ),
        ),
    )
