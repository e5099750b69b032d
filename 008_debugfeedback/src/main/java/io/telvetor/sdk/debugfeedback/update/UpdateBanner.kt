/*
 * Shows a dismissible banner announcing a newer version, with an optional one-line changelog below
 * the headline. Whether it shows is held in local remembered state. Tapping the dismiss glyph sets
 * that state to false, which plays the slide-and-fade exit, and then calls onDismiss.
 */
package io.telvetor.sdk.debugfeedback.update

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.telvetor.tokens.TelvetorColors

/**
 * Non-intrusive update notification banner.
 */
@Composable
public fun UpdateBanner(
    currentVersion: String,
    latestVersion: String,
    changelog: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts true and survives recomposition through remember, so once dismissed the banner stays
    // hidden while it remains in composition, even if the caller passes new version strings.
    var visible by remember { mutableStateOf(true) }

    // The exit transition slides the banner up while fading it out, and it runs when visible
    // becomes false.
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically() + fadeIn(),
        exit = slideOutVertically() + fadeOut(),
    ) {
        // The caller's modifier is applied to this row inside the animated container, so sizing or
        // padding passed in disappears with the banner.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(TelvetorColors.accent.copy(alpha = 0.15f))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives this column all width left over by the trailing controls, so long
            // text is squeezed instead of pushing the buttons off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Telvetor $latestVersion available",
                    color = TelvetorColors.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Both empty and whitespace-only changelogs skip this line, leaving just the
                // headline, while non-blank text is cut to one line.
                if (changelog.isNotBlank()) {
                    Text(
                        text = changelog,
                        color = TelvetorColors.onSurface.copy(alpha = 0.7f),
                        fontSize = 11.sp,
                        maxLines = 1,
                    )
                }
            }

            Text(
                text = "Update",
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(TelvetorColors.accent.copy(alpha = 0.1f))
                    .clickable { }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = TelvetorColors.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(4.dp))
            // The click hides the banner before calling onDismiss, so the exit animation starts
            // whatever the callback does.
            Text(
                text = "\u2715",
                modifier = Modifier
                    .clickable { visible = false; onDismiss() }
                    .padding(4.dp),
                color = TelvetorColors.onSurface.copy(alpha = 0.5f),
                fontSize = 14.sp,
            )
        }
    }
}
