package io.telvetor.sdk.debugfeedback.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import io.telvetor.tokens.TelvetorColors

/**
 * Singleton instances of the content lambdas used by UpdateBanner, so the
 * same lambda object is reused across recompositions.
 */
@Suppress("ObjectPropertyName", "UNCHECKED_CAST")
internal object `ComposableSingletons$UpdateBannerKt` {

  /** Label of the TelvetorPrimaryButton that starts the update. */
  internal val updateButtonLabel: (RowScope, Composer, Int) -> Unit =
    composableLambdaInstance(
      key = 1182235079,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text(
          text = "Update",
          fontSize = 12.sp,
          fontWeight = FontWeight.Bold,
        )
      },
    ) as (RowScope, Composer, Int) -> Unit

  /** Content of the dismiss button: a close icon. */
  internal val dismissIcon: (Composer, Int) -> Unit =
    composableLambdaInstance(
      key = -555147252,
      tracked = false,
      block = @Composable {
        // The icon has no text, so contentDescription is what screen readers announce for the
        // dismiss button. The tint keeps the onSurface color at half alpha to dim the icon. This
        // lambda instance lives in the object and is reused across recompositions.
        Icon(
          imageVector = Icons.Filled.Close,
          contentDescription = "Dismiss",
          tint = TelvetorColors.onSurface.copy(alpha = 0.5f),
        )
      },
    ) as (Composer, Int) -> Unit
}
