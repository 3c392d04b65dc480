/*
 * Shows a modal dialog about the marketplace whose confirm button opens the portal's base address
 * in an external viewer. All text comes from AboutMarketplaceStrings and the colours from the
 * theme. The caller controls whether the dialog is shown and learns of every close through
 * onDismiss. The confirm button, the dismiss button and an outside tap or back press all call it.
 */
package com.example.marketplace

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.BgDivider
import com.example.ui.theme.DeepNavyBlue
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.brandGreen

@Composable
fun AboutMarketplaceDialog(
    onDismiss: () -> Unit
) {
    // Read during composition because CompositionLocals cannot be read inside the click lambda;
    // the lambda then uses this context to start the activity.
    val context = LocalContext.current

    // Confirm sends an ACTION_VIEW intent for BASE_URL and then calls onDismiss, so the dialog
    // closes after the launch is requested. The dismiss button only calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(MarketplaceConstants.BASE_URL))
                    context.startActivity(intent)
                    onDismiss()
                },
                colors = ButtonDefaults.buttonColors(containerColor = brandGreen)
            ) {
                Text(text = AboutMarketplaceStrings.BUTTON_CONFIRM)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = AboutMarketplaceStrings.BUTTON_DISMISS, color = TextSecondary)
            }
        },
        title = {
            Text(
                text = AboutMarketplaceStrings.TITLE,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = TextPrimary
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The introductory paragraph; the column places 12dp between it, the divider row
                // and the subtitle.
                Text(
                    text = AboutMarketplaceStrings.INTRO,
                    style = MaterialTheme.typography.bodyMedium,
                    color = TextPrimary
                )
                // Both dividers take weight 1f and split the leftover width equally, which centres
                // the label between two lines. For example, at 300dp wide with a 100dp label and
                // two 8dp gaps, each divider gets (300 − 100 − 16) / 2 = 92dp.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    HorizontalDivider(modifier = Modifier.weight(1f), color = BgDivider)
                    Text(
                        text = AboutMarketplaceStrings.CONTACT_SOURCE,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Bold,
                        color = DeepNavyBlue
                    )
                    HorizontalDivider(modifier = Modifier.weight(1f), color = BgDivider)
                }
                // Smaller secondary-colour text placed under the divider row.
                Text(
                    text = AboutMarketplaceStrings.URL_SUBTITLE,
                    style = MaterialTheme.typography.bodySmall,
                    color = TextSecondary
                )
            }
        }
    )
}
