@file:JvmName("TelvetorStartKt")

package io.telvetor.sdk

import android.app.Activity

/**
 * No-op implementation of `Telvetor.Companion.start(Activity, configure)`.
 */
public fun Telvetor.Companion.start(
    activity: Activity,
    configure: TelvetorStartConfig.() -> Unit = {},
) { }
