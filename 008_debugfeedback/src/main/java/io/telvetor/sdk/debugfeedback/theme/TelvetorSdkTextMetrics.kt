package io.telvetor.sdk.debugfeedback.theme

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Text metrics for the SDK UI.
 *
 * Pins the font-size, font-weight and line-height pairings for the roles the
 * SDK renders:
 *   - Body & form text  13.5sp / 21.6sp line height
 *   - Button text       13sp / SemiBold
 */
internal object TelvetorSdkTextMetrics {

	/** Button text size and weight. */
	val buttonSize: TextUnit = 13.sp
	/**
	 * Only InterFamily bundles a SemiBold face.
	 */
	val buttonWeight: FontWeight = FontWeight.SemiBold

	/** Body metric — pins the SDK body size + line-height pairing. */
	val bodySize: TextUnit = 13.5.sp
	/**
	 * 21.6sp is 1.6 × 13.5sp; change both together to keep that ratio.
	 */
	val bodyLineHeight: TextUnit = 21.6.sp
}
