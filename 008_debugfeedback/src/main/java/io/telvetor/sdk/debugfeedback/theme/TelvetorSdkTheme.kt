/*
 * Maps the Telvetor brand colors onto a Material 3 light color scheme, then wraps SDK composables
 * in a MaterialTheme that pairs it with the SDK shapes and typography.
 */
package io.telvetor.sdk.debugfeedback.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

import io.telvetor.tokens.TelvetorColors

/**
 * Light color scheme built from the Telvetor brand colors.
 */
fun telvetorSdkColorScheme(): ColorScheme {
	// The accent color fills three roles: primary, onPrimaryContainer and surfaceTint.
	val accent = TelvetorColors.accent
	val onAccent = TelvetorColors.onAccent
	// Any role not passed here keeps its lightColorScheme default. Background mirrors surface,
	// outline and outlineVariant share one color, and onSurfaceVariant is onSurface at 70% alpha.
	return lightColorScheme(
		primary = accent,
		onPrimary = onAccent,
		primaryContainer = TelvetorColors.primaryContainer,
		onPrimaryContainer = TelvetorColors.accent,
		secondary = TelvetorColors.secondary,
		onSecondary = TelvetorColors.onSecondary,
		secondaryContainer = TelvetorColors.secondaryContainer,
		onSecondaryContainer = TelvetorColors.onSurface,
		tertiary = TelvetorColors.tertiary,
		onTertiary = TelvetorColors.onTertiary,
		background = TelvetorColors.surface,
		onBackground = TelvetorColors.onSurface,
		surface = TelvetorColors.surface,
		onSurface = TelvetorColors.onSurface,
		surfaceVariant = TelvetorColors.surfaceContainerHigh,
		onSurfaceVariant = TelvetorColors.onSurface.copy(alpha = 0.7f),
		surfaceTint = TelvetorColors.accent,
		error = TelvetorColors.error,
		onError = TelvetorColors.onError,
		outline = TelvetorColors.outlineVariant,
		outlineVariant = TelvetorColors.outlineVariant,
		surfaceContainer = TelvetorColors.surfaceContainer,
		surfaceContainerHigh = TelvetorColors.surfaceContainerHigh,
		surfaceContainerHighest = TelvetorColors.surfaceContainerHighest,
		surfaceContainerLow = TelvetorColors.surfaceContainerLow,
		surfaceContainerLowest = TelvetorColors.surfaceContainerLowest,
	)
}

/**
 * Top-level theme wrapper for SDK Composables; applies the Telvetor colors,
 * shapes and typography.
 */
@Composable
internal fun TelvetorSdkTheme(content: @Composable () -> Unit) {
	// The color scheme and typography are rebuilt on every run of this body, while the shapes are
	// a single shared value.
	MaterialTheme(
		colorScheme = telvetorSdkColorScheme(),
		shapes = telvetorSdkShapes,
		typography = telvetorSdkTypography(),
		content = content,
	)
}
