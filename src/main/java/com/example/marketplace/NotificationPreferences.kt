/*
 * Holds per-category notification switches under a master switch; isCategoryEnabled maps each
 * ActivityCategory to its switch, and soundAndVibrate is not read there.
 */
package com.example.marketplace

data class NotificationPreferences(
    val masterEnabled: Boolean = true,
    val ordersCartEnabled: Boolean = true,
    val sellerEnabled: Boolean = true,
    val cityLocationEnabled: Boolean = true,
    val searchEnabled: Boolean = true,
    val systemEnabled: Boolean = true,
    val soundAndVibrate: Boolean = true
) {
    fun isCategoryEnabled(category: ActivityCategory): Boolean {
        // With the master switch off, every category reports disabled, ALL included.
        if (!masterEnabled) return false
        return when (category) {
            // ALL has no switch of its own, so it passes whenever the master switch is on.
            ActivityCategory.ALL -> true
            ActivityCategory.ORDERS_CART -> ordersCartEnabled
            ActivityCategory.SELLER -> sellerEnabled
            ActivityCategory.CITY_LOCATION -> cityLocationEnabled
            ActivityCategory.SEARCH -> searchEnabled
            ActivityCategory.SYSTEM -> systemEnabled
        }
    }
}
