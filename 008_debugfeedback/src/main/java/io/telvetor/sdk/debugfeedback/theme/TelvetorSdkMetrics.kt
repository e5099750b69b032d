package io.telvetor.sdk.debugfeedback.theme

import androidx.compose.material3.Typography

/**
 * Applies [TelvetorSdkTextMetrics] to [typography]: the body styles get the SDK body size and
 * line height, labelLarge (the Material3 button style) the SDK button size and weight.
 */
internal fun withTelvetorMetrics(typography: Typography): Typography =
	typography.copy(
		bodyLarge = typography.bodyLarge.copy(
			fontSize = TelvetorSdkTextMetrics.bodySize,
			lineHeight = TelvetorSdkTextMetrics.bodyLineHeight,
		),
		bodyMedium = typography.bodyMedium.copy(
			fontSize = TelvetorSdkTextMetrics.bodySize,
			lineHeight = TelvetorSdkTextMetrics.bodyLineHeight,
		),
		labelLarge = typography.labelLarge.copy(
			fontSize = TelvetorSdkTextMetrics.buttonSize,
			fontWeight = TelvetorSdkTextMetrics.buttonWeight,
		),
	)
