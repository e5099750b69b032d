/*
 * Draws one fixed-size, clickable cell of a digit-entry row, showing its character or nothing. The
 * border is thicker and uses the accent colour while the cell is active.
 */
package io.telvetor.sdk.debugfeedback.overlay

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.telvetor.sdk.debugfeedback.theme.TelvetorSdkMonoFamily
import io.telvetor.tokens.TelvetorColors

/** One box of the room-code entry: its digit (or empty), outlined in the accent while active. */
@Composable
internal fun DigitCell(char: Char?, isActive: Boolean, onClick: () -> Unit) {
    // Every cell is 36 by 48 dp with 8 dp corners. Only the border width and colour change between
    // states, so the layout never shifts when focus moves.
    Box(
        modifier = Modifier
            .size(width = 36.dp, height = 48.dp)
            .border(
                width = if (isActive) 2.dp else 1.dp,
                color = if (isActive) TelvetorColors.accent else TelvetorColors.outlineVariant,
                shape = RoundedCornerShape(8.dp),
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A null char renders as an empty string. The monospace family gives every digit the same
        // width inside the fixed box.
        Text(char?.toString() ?: "", fontSize = 22.sp, fontFamily = TelvetorSdkMonoFamily, color = TelvetorColors.onSurface)
    }
}
