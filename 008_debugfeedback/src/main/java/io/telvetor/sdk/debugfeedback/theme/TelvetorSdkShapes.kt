package io.telvetor.sdk.debugfeedback.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes

/**
 * Default shape system for the SDK UI.
 */
internal val telvetorSdkShapes: Shapes = Shapes(
	small = RoundedCornerShape(TelvetorSdkRadii.button),
	medium = RoundedCornerShape(TelvetorSdkRadii.panel),
	large = RoundedCornerShape(TelvetorSdkRadii.card),
)
