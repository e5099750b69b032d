package io.telvetor.sdk.debugfeedback.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import io.telvetor.sdk.debugfeedback.R

/**
 * SDK Typography scale.
 *
 * 3-font system: Manrope display + Inter body + Space Grotesk label.
 * All 3 families bundled in SDK `res/font/`.
 */

private val ManropeFamily = FontFamily(
	Font(R.font.manrope_regular, FontWeight.Normal),
	Font(R.font.manrope_bold, FontWeight.Bold),
	Font(R.font.manrope_extrabold, FontWeight.ExtraBold),
)

/**
 * The only family here with a SemiBold face, matching TelvetorSdkTextMetrics.buttonWeight.
 */
private val InterFamily = FontFamily(
	Font(R.font.inter_regular, FontWeight.Normal),
	Font(R.font.inter_semibold, FontWeight.SemiBold),
	Font(R.font.inter_bold, FontWeight.Bold),
)

private val SpaceGroteskFamily = FontFamily(
	Font(R.font.space_grotesk_regular, FontWeight.Normal),
	Font(R.font.space_grotesk_bold, FontWeight.Bold),
	Font(R.font.inter_regular, FontWeight.Normal),
)

/**
 * Mono font family for technical content (hashes, IDs, timestamps).
 * Use in Text() calls for hash/ID display: `fontFamily = TelvetorSdkMonoFamily`.
 */
internal val TelvetorSdkMonoFamily = FontFamily(
	Font(R.font.jetbrains_mono_regular, FontWeight.Normal),
	Font(R.font.jetbrains_mono_bold, FontWeight.Bold),
)

/**
 * Build SDK typography from the bundled font families.
 */
@Composable
internal fun telvetorSdkTypography(): Typography {
	// All 3 fonts bundled in SDK res/font/ — no download dependency
	val displayFamily = ManropeFamily
	val bodyFamily = InterFamily
	// labelFamily covers only labelMedium and labelSmall; labelLarge, the default Material3 button
	// style, stays on Inter.
	val labelFamily = SpaceGroteskFamily

	// Typography() supplies Material3 default sizes, weights and line heights; only the families
	// are swapped below.
	val base = Typography()

	return withTelvetorMetrics(
		base.copy(
			displayLarge = base.displayLarge.withFamily(displayFamily),
			displayMedium = base.displayMedium.withFamily(displayFamily),
			displaySmall = base.displaySmall.withFamily(displayFamily),
			headlineLarge = base.headlineLarge.withFamily(displayFamily),
			headlineMedium = base.headlineMedium.withFamily(displayFamily),
			headlineSmall = base.headlineSmall.withFamily(displayFamily),
			titleLarge = base.titleLarge.withFamily(displayFamily),
			titleMedium = base.titleMedium.withFamily(bodyFamily),
			titleSmall = base.titleSmall.withFamily(bodyFamily),
			bodyLarge = base.bodyLarge.withFamily(bodyFamily),
			bodyMedium = base.bodyMedium.withFamily(bodyFamily),
			bodySmall = base.bodySmall.withFamily(bodyFamily),
			labelLarge = base.labelLarge.withFamily(bodyFamily),
			labelMedium = base.labelMedium.withFamily(labelFamily),
			labelSmall = base.labelSmall.withFamily(labelFamily),
		),
	)
}

/**
 * copy keeps the base weight, so a weight the family does not bundle, such as Material3's Medium
 * titles and labels, resolves to the closest bundled face.
 */
private fun TextStyle.withFamily(family: FontFamily) = copy(fontFamily = family)
