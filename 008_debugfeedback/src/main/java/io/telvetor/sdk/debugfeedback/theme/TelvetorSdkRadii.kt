package io.telvetor.sdk.debugfeedback.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Corner radii of the SDK UI: buttons, panels and cards.
 */
internal object TelvetorSdkRadii {
	val button: Dp = 10.dp
	val panel: Dp = 14.dp
	val card: Dp = 18.dp
}
