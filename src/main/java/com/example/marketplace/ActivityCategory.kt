/*
 * Defines the fixed set of activity notification categories; each one pairs a channel identifier
 * with display text.
 */
package com.example.marketplace

/**
 * Every constant has a distinct channelId, while title and description are the text shown to
 * users. getIcon in ActivityNotification switches on these constants.
 */
enum class ActivityCategory(val channelId: String, val title: String, val description: String) {
    ALL("ourfamily_all_activities", "All Activities", "Notifications for all actions and marketplace events"),
    ORDERS_CART("ourfamily_orders_cart", "Orders & Cart", "Cart additions, updates, checkout, and order status"),
    SELLER("ourfamily_seller", "Seller & Store", "Seller portal login, registration, and product updates"),
    CITY_LOCATION("ourfamily_city", "City & Location", "Local seller discoveries and city filter changes"),
    SEARCH("ourfamily_search", "Search & Products", "Search queries, product explorations, and marketplace finds"),
    SYSTEM("ourfamily_system", "System & Connectivity", "Connection status and app announcements")
}
