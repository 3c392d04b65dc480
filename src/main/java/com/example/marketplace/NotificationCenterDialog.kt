/*
 * Shows the notification center dialog: a banner asking for system notification permission, the
 * notification history, and one switch per notification category. All three come from StateFlows
 * on MarketplaceNotificationManager, collected as Compose state, so any change the manager
 * publishes (mark read, clear, a new preference value or a permission refresh) redraws the dialog.
 * The buttons and switches call back into that same manager, and tapping an entry with a target
 * URL hands it to onNavigate and then closes the dialog. SettingRow and NotificationEntry are
 * private pieces used only by this dialog.
 */
package com.example.marketplace

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.BgDivider
import com.example.ui.theme.DeepNavyBlue
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.brandAmber
import com.example.ui.theme.brandGreen

@Composable
fun NotificationCenterDialog(
    notificationManager: MarketplaceNotificationManager,
    onRequestPermission: () -> Unit,
    onNavigate: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Each collectAsState call subscribes for as long as the dialog is in composition, so the
    // lists and switches always reflect the manager's latest value.
    val notifications by notificationManager.notifications.collectAsState()
    val prefs by notificationManager.preferences.collectAsState()
    val hasPermission by notificationManager.hasNotificationPermission.collectAsState()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(text = "Close", color = TextSecondary)
            }
        },
        title = {
            Text(
                text = "Notifications",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = TextPrimary
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The permission banner appears only while the manager reports no permission. Once
                // a refresh turns the flag true, it goes away with no extra code.
                if (!hasPermission) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(MaterialTheme.colorScheme.errorContainer)
                            .padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "System notifications are off.",
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Button(
                            onClick = onRequestPermission,
                            colors = ButtonDefaults.buttonColors(containerColor = brandGreen)
                        ) {
                            Text("Allow")
                        }
                    }
                }
                // Both buttons act on the manager directly; the list below redraws from the flow
                // the manager then updates.
                Row {
                    TextButton(onClick = { notificationManager.markAllAsRead() }) {
                        Text("Mark all as read", color = brandGreen)
                    }
                    TextButton(onClick = { notificationManager.clearAllHistory() }) {
                        Text("Clear history", color = MaterialTheme.colorScheme.error)
                    }
                }
                // An empty history shows a placeholder, but the action buttons and settings stay
                // visible.
                if (notifications.isEmpty()) {
                    Text(text = "No notifications yet.", color = TextSecondary)
                }
                // The history is kept newest first.
                for (notification in notifications) {
                    NotificationEntry(notification) {
                        // Only entries with a target URL react to a tap: they navigate first and
                        // then dismiss. A tap on an entry whose targetUrl is null does nothing.
                        notification.targetUrl?.let { url ->
                            onNavigate(url)
                            onDismiss()
                        }
                    }
                }
                HorizontalDivider(color = BgDivider)
                Text(
                    text = "Settings",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = DeepNavyBlue
                )
                // Bound reference to the manager's updatePreferences, used by every switch below.
                val update = notificationManager::updatePreferences
                // Each switch sends a copy of the currently collected prefs with just its own
                // field changed, so flipping one setting keeps the others as they are. This relies
                // on prefs being the latest value; the switch's new state shows only after the
                // manager publishes it again.
                SettingRow("All notifications", prefs.masterEnabled, { update(prefs.copy(masterEnabled = it)) }) {
                    // The master row's Test button posts a test notification for
                    // ActivityCategory.ALL, and each category row posts one for its own category.
                    notificationManager.sendTestNotification(ActivityCategory.ALL)
                }
                // Category rows take their label from the category's title, so their test tags
                // follow that title, for example "switch_Search & Products".
                SettingRow(ActivityCategory.ORDERS_CART.title, prefs.ordersCartEnabled, { update(prefs.copy(ordersCartEnabled = it)) }) {
                    notificationManager.sendTestNotification(ActivityCategory.ORDERS_CART)
                }
                SettingRow(ActivityCategory.SELLER.title, prefs.sellerEnabled, { update(prefs.copy(sellerEnabled = it)) }) {
                    notificationManager.sendTestNotification(ActivityCategory.SELLER)
                }
                SettingRow(ActivityCategory.CITY_LOCATION.title, prefs.cityLocationEnabled, { update(prefs.copy(cityLocationEnabled = it)) }) {
                    notificationManager.sendTestNotification(ActivityCategory.CITY_LOCATION)
                }
                SettingRow(ActivityCategory.SEARCH.title, prefs.searchEnabled, { update(prefs.copy(searchEnabled = it)) }) {
                    notificationManager.sendTestNotification(ActivityCategory.SEARCH)
                }
                SettingRow(ActivityCategory.SYSTEM.title, prefs.systemEnabled, { update(prefs.copy(systemEnabled = it)) }) {
                    notificationManager.sendTestNotification(ActivityCategory.SYSTEM)
                }
                // Sound & vibration passes no onTest, so its row has a switch but no Test button.
                SettingRow("Sound & vibration", prefs.soundAndVibrate, { update(prefs.copy(soundAndVibrate = it)) })
            }
        }
    )
}

/**
 * One history row: a category icon, the title, message and formatted time, and, while unread, a
 * small amber dot.
 */
@Composable
private fun NotificationEntry(notification: ActivityNotification, onClick: () -> Unit) {
    // The whole row is the click target, and the caller decides whether a click does anything.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative, so it has no content description; the title beside it carries
        // the meaning.
        Icon(notification.getIcon(), contentDescription = null, tint = brandGreen)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Unread entries are shown in bold, and so is the unread dot below; both depend only
            // on notification.isRead.
            Text(
                text = notification.title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (notification.isRead) FontWeight.Normal else FontWeight.Bold,
                color = TextPrimary
            )
            Text(text = notification.message, style = MaterialTheme.typography.bodySmall, color = TextSecondary)
            Text(text = notification.getFormattedTime(), style = MaterialTheme.typography.labelSmall, color = TextSecondary)
        }
        if (!notification.isRead) {
            // The dot's content description "Unread" is the only semantic mark of an unread entry,
            // and it is what tests count to find unread rows.
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(brandAmber)
                    .semantics { contentDescription = "Unread" }
            )
        }
    }
}

/**
 * A switch row; with onTest it also has a Test button that posts that category's test notice.
 */
@Composable
private fun SettingRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, onTest: (() -> Unit)? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label takes up the remaining width, which pushes the Test button and the switch to
        // the end of the row.
        Text(text = label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = TextPrimary)
        if (onTest != null) {
            // Test tags are built from the label, such as "test_Seller & Store", so two rows with
            // the same label would share a tag.
            TextButton(onClick = onTest, modifier = Modifier.testTag("test_$label")) {
                Text("Test", color = brandGreen)
            }
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.testTag("switch_$label"),
            colors = SwitchDefaults.colors(checkedTrackColor = brandGreen)
        )
    }
}
