/*
 * An immutable record of one in-app activity notification, with defaults so that callers need
 * supply only title, message and category. id is a random UUID and timestamp is the creation time
 * in epoch milliseconds; both are fixed at construction. Marking an item read means copying it
 * with isRead set. Two helpers format the timestamp and pick an icon from the category.
 */
package com.example.marketplace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.ui.graphics.vector.ImageVector
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

data class ActivityNotification(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val message: String,
    val category: ActivityCategory,
    val timestamp: Long = System.currentTimeMillis(),
    val targetUrl: String? = null,
    val isRead: Boolean = false
) {
    /**
     * Uses the device locale and default time zone to give 12-hour time, then day and short month,
     * e.g. "03:05 PM, 07 Mar" in an English locale. A new formatter is built on each call, so no
     * SimpleDateFormat is shared between threads.
     */
    fun getFormattedTime(): String {
        val sdf = SimpleDateFormat("hh:mm a, dd MMM", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    /**
     * ALL and SYSTEM fall through to the generic Notifications icon. The else branch also covers
     * any constant added to ActivityCategory later.
     */
    fun getIcon(): ImageVector {
        return when (category) {
            ActivityCategory.ORDERS_CART -> Icons.Default.ShoppingCart
            ActivityCategory.SELLER -> Icons.Default.Storefront
            ActivityCategory.CITY_LOCATION -> Icons.Default.LocationOn
            ActivityCategory.SEARCH -> Icons.Default.Search
            else -> Icons.Default.Notifications
        }
    }
}
