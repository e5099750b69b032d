package io.telvetor.tokens

import androidx.compose.ui.graphics.Color

/**
 * Brand colour tokens shared by the SDK theme, the bubble views and the screens.
 *
 * A light palette around a green accent: every "on" colour keeps text readable on its
 * background, and the status colours differ in hue so connection and delivery states
 * can be told apart.
 */
object TelvetorColors {
    val accent = Color(0xFF15803D)
    val onAccent = Color(0xFFFFFFFF)
    val primaryContainer = Color(0xFF22C55E)

    val secondary = Color(0xFF334155)
    val onSecondary = Color(0xFFFFFFFF)
    val secondaryContainer = Color(0xFFE2E8F0)

    val tertiary = Color(0xFF6D28D9)
    val onTertiary = Color(0xFFFFFFFF)

    val surface = Color(0xFFFFFFFF)
    val onSurface = Color(0xFF111827)
    val surfaceContainerLowest = Color(0xFFFFFFFF)
    val surfaceContainerLow = Color(0xFFF8FAFC)
    val surfaceContainer = Color(0xFFF1F5F9)
    val surfaceContainerHigh = Color(0xFFE9EEF3)
    val surfaceContainerHighest = Color(0xFFE2E8F0)
    val outlineVariant = Color(0xFFCBD5E1)

    val error = Color(0xFFB91C1C)
    val onError = Color(0xFFFFFFFF)

    /** Connection dot: paired with the desktop. */
    val statusConnected = Color(0xFF16A34A)
    /** Connection dot: connecting or reconnecting. */
    val statusReconnecting = Color(0xFFF59E0B)
    /** Connection dot: connection failed. */
    val statusDisconnected = Color(0xFFDC2626)

    /** "Sent" pill: text and background. */
    val statusSent = Color(0xFF166534)
    val statusSentContainer = Color(0xFFDCFCE7)
    /** "On device" pill: text and background. */
    val statusLocal = Color(0xFF1E40AF)
    val statusLocalContainer = Color(0xFFDBEAFE)
}
