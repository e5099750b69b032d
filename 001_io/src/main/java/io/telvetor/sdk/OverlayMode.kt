package io.telvetor.sdk

/**
 * BUBBLE is the default in TelvetorStartConfig; no value changes behaviour here.
 */
public enum class OverlayMode {
    BUBBLE,
    FAB,
    NONE,
}
