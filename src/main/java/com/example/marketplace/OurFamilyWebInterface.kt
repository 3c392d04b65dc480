/*
 * Exposes methods that JavaScript in a WebView page can call. Each method builds a title, message,
 * ActivityCategory and target URL, then hands them to the onActivity callback supplied by the
 * host. Only postActivityNotification lets the page pick the category; the others fix it.
 */
package com.example.marketplace

import android.net.Uri
import android.webkit.JavascriptInterface

class OurFamilyWebInterface(
    private val onActivity: (title: String, message: String, category: ActivityCategory, targetUrl: String?) -> Unit
) {
    @JavascriptInterface
    fun postActivityNotification(title: String, message: String, categoryName: String, url: String?) {
        // Unknown category names fall back to ALL
        val category = try {
            // uppercase accepts names in any case, so "seller" resolves to SELLER.
            ActivityCategory.valueOf(categoryName.uppercase())
        } catch (e: Exception) {
            ActivityCategory.ALL
        }
        onActivity(title, message, category, url)
    }

    @JavascriptInterface
    fun onOrderPlaced(orderDetails: String) {
        // A blank orderDetails is swapped for a fixed message, so the notification text is not
        // blank.
        onActivity(
            "📦 Order Placed (Cash on Delivery)",
            if (orderDetails.isNotBlank()) orderDetails else "Your order has been submitted to the local seller.",
            ActivityCategory.ORDERS_CART,
            "https://marketway.example/cart.php"
        )
    }

    @JavascriptInterface
    fun onAddToCart(itemName: String) {
        onActivity(
            "🛒 Item Added to Cart",
            if (itemName.isNotBlank()) "Added \"$itemName\" to your Marketway cart." else "New product added to your cart.",
            ActivityCategory.ORDERS_CART,
            "https://marketway.example/cart.php"
        )
    }

    @JavascriptInterface
    fun onSellerAction(action: String, details: String) {
        // action and details pass through unchanged, so blank values give a blank message.
        onActivity(
            "🏪 Seller Activity: $action",
            details,
            ActivityCategory.SELLER,
            "https://marketway.example/seller_login.php"
        )
    }

    @JavascriptInterface
    fun onSearchAction(query: String) {
        onActivity(
            "🔍 Product Search",
            "Browsing results for \"$query\" across Sri Lanka sellers.",
            ActivityCategory.SEARCH,
            "https://marketway.example/?q=${Uri.encode(query)}"
        )
    }
}
