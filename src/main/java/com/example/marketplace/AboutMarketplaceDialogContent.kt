/*
 * Four stateless composables make up the content of an about dialog. AboutHeader and AboutBody
 * draw the title area and the body text, and the two RowScope functions supply the inner content
 * for a pair of buttons. Nothing here holds state or handles clicks, so the caller places each
 * piece and wires any actions. Colors come from the app theme's brand values and from
 * MaterialTheme.
 */
package com.example.marketplace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.brandAmber
import com.example.ui.theme.brandGreen

@Composable
fun AboutHeader() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Modifier order matters: size, then clip, then background paints the fill only inside the
        // 40dp circle, while putting background before clip would paint a square.
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(brandGreen),
            contentAlignment = Alignment.Center,
        ) {
            // A null contentDescription marks the icon as decorative, so screen readers skip it
            // and the title text carries the meaning; a 24dp icon in the 40dp circle leaves 8dp on
            // each side.
            Icon(
                Icons.Default.Storefront,
                null,
                Modifier.size(24.dp),
                tint = brandAmber,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                "LocalMart",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Sri Lanka Local Marketplace",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
fun AboutBody() {
    Column(Modifier.fillMaxWidth()) {
        Text("Cash on Delivery Platform connecting local businesses directly with consumers across Sri Lanka.", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(14.dp))
        // Padding comes after background, so the 12dp inset falls inside the tinted rounded card;
        // putting padding first would shrink the tinted area instead.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(
                    MaterialTheme.colorScheme.surfaceVariant,
                )
                .padding(12.dp),
        ) {
            Column {
                Text("Website: https://localmart.example/", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(4.dp))
                Text("App Version: 1.0 (Android)", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(2.dp))
                Text("Platform: Fully functional Web Applet", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * The RowScope receiver means this can only be called inside a Row-scoped lambda, such as a
 * Material3 Button's content, which lays the icon and label out side by side.
 */
@Composable
fun RowScope.OpenWebsiteButtonContent() {
    Icon(
        imageVector = Icons.Default.OpenInBrowser,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text("Open Website")
}

/**
 * The RowScope receiver lets this fill the same kind of Row-scoped slot as
 * OpenWebsiteButtonContent, even though it shows only text.
 */
@Composable
fun RowScope.CloseButtonContent() {
    Text("Close")
}
