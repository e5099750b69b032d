/*
 * Wraps Material3 Button and TextButton in the SDK's accent colours and shared button corner
 * radius. The primary button is filled; the ghost button has accent text and no fill.
 */
package io.telvetor.sdk.debugfeedback.theme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import io.telvetor.tokens.TelvetorColors

/**
 * Filled accent button for the main action of a screen.
 */
@Composable
internal fun TelvetorPrimaryButton(
	onClick: () -> Unit,
	modifier: Modifier = Modifier,
	enabled: Boolean = true,
	content: @Composable RowScope.() -> Unit,
) {
	// Only the enabled container and content colours are overridden, so the disabled look comes
	// from the Material3 defaults.
	Button(
		onClick = onClick,
		modifier = modifier,
		enabled = enabled,
		shape = RoundedCornerShape(TelvetorSdkRadii.button),
		colors = ButtonDefaults.buttonColors(
			containerColor = TelvetorColors.accent,
			contentColor = TelvetorColors.onAccent,
		),
		content = content,
	)
}

/**
 * Borderless accent-text button for secondary actions (dialog buttons, links).
 */
@Composable
internal fun TelvetorGhostButton(
	onClick: () -> Unit,
	enabled: Boolean = true,
	content: @Composable RowScope.() -> Unit,
) {
	// Unlike the primary button, this takes no modifier, so callers cannot size or pad it.
	TextButton(
		onClick = onClick,
		enabled = enabled,
		shape = RoundedCornerShape(TelvetorSdkRadii.button),
		colors = ButtonDefaults.textButtonColors(contentColor = TelvetorColors.accent),
		content = content,
	)
}
