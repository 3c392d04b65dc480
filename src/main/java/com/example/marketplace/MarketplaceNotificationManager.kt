/*
 * Keeps an in-app history of marketplace activity notifications and, when preferences and the
 * runtime permission allow, also shows each one as a system notification. Settings and history are
 * persisted in one SharedPreferences file and are exposed as StateFlows, so the UI sees every
 * change at once. postNotification is the central path: it prepends the item to the capped
 * history, persists it, and then hands it to dispatchSystemNotification only if its category is
 * enabled. Channels are created on construction, so a channel exists for every category before
 * anything is posted.
 */
package com.example.marketplace

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class MarketplaceNotificationManager(private val context: Context) {

    /**
     * Must stay declared above the flows, because property initializers run top to bottom and
     * loadPreferences and loadNotifications read this field during construction.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("ourfamily_notifications_prefs", Context.MODE_PRIVATE)

    private val _preferences = MutableStateFlow(loadPreferences())
    val preferences: StateFlow<NotificationPreferences> = _preferences.asStateFlow()

    private val _notifications = MutableStateFlow(loadNotifications())
    val notifications: StateFlow<List<ActivityNotification>> = _notifications.asStateFlow()

    private val _hasNotificationPermission = MutableStateFlow(checkPermission())
    val hasNotificationPermission: StateFlow<Boolean> = _hasNotificationPermission.asStateFlow()

    /**
     * Runs after all property initializers, so the stored state is already loaded before channels
     * are registered.
     */
    init {
        createNotificationChannels()
    }

    /**
     * The cached permission flow is not refreshed on its own, so callers should invoke this after
     * the user answers the permission request.
     */
    fun updatePermissionStatus() {
        _hasNotificationPermission.value = checkPermission()
    }

    private fun checkPermission(): Boolean {
        // Before API 33 there is no runtime notification permission, so posting is treated as
        // allowed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * Registers one high-importance channel per category, keyed by its channelId, which the
     * builder later uses to route each notification. Re-creating an existing channel keeps the
     * importance the user chose for it.
     */
    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            for (category in ActivityCategory.entries) {
                val channel = NotificationChannel(
                    category.channelId,
                    category.title,
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = category.description
                    enableLights(true)
                    lightColor = Color.parseColor("#0B6E4F")
                    enableVibration(true)
                    setShowBadge(true)
                }
                manager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Returns the stored item even when no system notification is shown, so callers can use its id
     * either way.
     */
    fun postNotification(
        title: String,
        message: String,
        category: ActivityCategory = ActivityCategory.ALL,
        url: String? = null
    ): ActivityNotification {
        val notification = ActivityNotification(
            title = title,
            message = message,
            category = category,
            targetUrl = url
        )

        // Add to history flow, keeping the newest 50 entries
        _notifications.update { current ->
            val updatedList = listOf(notification) + current.take(49)
            // Saving inside the update lambda keeps storage in step with the emitted list. The
            // lambda can rerun under concurrent updates, but the last save wins. Example: with 50
            // stored items, the new one plus the 49 newest gives 50, and the oldest is dropped.
            saveNotifications(updatedList)
            updatedList
        }

        // Check preferences
        val prefsState = _preferences.value
        // The item is already in history at this point, so a disabled category or a missing
        // permission suppresses only the system notification.
        if (prefsState.isCategoryEnabled(category)) {
            // Check Android 13 permissions
            if (checkPermission()) {
                dispatchSystemNotification(notification, prefsState.soundAndVibrate)
            }
        }
        return notification
    }

    /**
     * Failures here are swallowed, so the caller cannot tell whether the notification was shown.
     */
    private fun dispatchSystemNotification(notification: ActivityNotification, soundAndVibrate: Boolean) {
        try {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // A null target falls back to the default marketplace address, so MainActivity
                // always receives a URL extra.
                putExtra("TARGET_URL", notification.targetUrl ?: "https://marketplace.example/")
                putExtra("NOTIFICATION_ID", notification.id)
            }

            // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
            // FLAG_UPDATE_CURRENT replaces the extras when the request code matches.
            val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

            // The request code and the notify id both come from the id's hash. Two items whose ids
            // share a hash would replace each other's notification and intent.
            val pendingIntent = PendingIntent.getActivity(
                context,
                notification.id.hashCode(),
                intent,
                pendingIntentFlags
            )

            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val builder = NotificationCompat.Builder(context, notification.category.channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(notification.title)
                .setContentText(notification.message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(notification.message))
                .setSubText("Marketplace • Sri Lanka")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(Color.parseColor("#0B6E4F"))

            // On API 26 and later the channel's own sound and vibration settings take precedence.
            // These builder calls mainly affect older versions.
            if (soundAndVibrate) {
                builder.setSound(soundUri)
                builder.setDefaults(NotificationCompat.DEFAULT_ALL)
            }

            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.notify(notification.id.hashCode(), builder.build())
        } catch (e: SecurityException) {
            // Permission denied or other security exception
        } catch (e: Exception) {
            // General error
        }
    }

    /**
     * Posts through the normal path, so a test message is also added to history and follows the
     * same category and permission checks. ALL and any category not listed use the generic text.
     */
    fun sendTestNotification(category: ActivityCategory = ActivityCategory.ALL) {
        val title = when (category) {
            ActivityCategory.ORDERS_CART -> "🛒 Cart & Order Activity Active"
            ActivityCategory.SELLER -> "🏪 Seller Portal Notification Active"
            ActivityCategory.CITY_LOCATION -> "📍 City Deals & Alerts Active"
            ActivityCategory.SEARCH -> "🔍 Product Search Activity Active"
            else -> "🔔 Marketplace Activity Notification"
        }
        val message = when (category) {
            ActivityCategory.ORDERS_CART -> "You are receiving real-time cart updates, checkout progress, and Cash on Delivery order alerts."
            ActivityCategory.SELLER -> "Seller portal login, shop registration, and inventory inquiries are now monitored."
            ActivityCategory.CITY_LOCATION -> "You will receive updates whenever you explore sellers across Sri Lankan cities."
            ActivityCategory.SEARCH -> "Real-time activity alerts are active for all search queries and product discoverability."
            else -> "All activity notifications for Marketplace (marketplace.example) are active and fully operational!"
        }

        postNotification(title, message, category, "https://marketplace.example/")
    }

    /**
     * The flow is updated at once, while the write happens asynchronously through apply(). The
     * keys must match those read in loadPreferences.
     */
    fun updatePreferences(newPrefs: NotificationPreferences) {
        _preferences.value = newPrefs
        prefs.edit().apply {
            putBoolean("master_enabled", newPrefs.masterEnabled)
            putBoolean("orders_cart_enabled", newPrefs.ordersCartEnabled)
            putBoolean("seller_enabled", newPrefs.sellerEnabled)
            putBoolean("city_location_enabled", newPrefs.cityLocationEnabled)
            putBoolean("search_enabled", newPrefs.searchEnabled)
            putBoolean("system_enabled", newPrefs.systemEnabled)
            putBoolean("sound_vibrate", newPrefs.soundAndVibrate)
            apply()
        }
    }

    /**
     * Rewrites the whole capped list with every item marked read and persists it.
     */
    fun markAllAsRead() {
        _notifications.update { current ->
            val updatedList = current.map { it.copy(isRead = true) }
            saveNotifications(updatedList)
            updatedList
        }
    }

    /**
     * Removing the key makes loadNotifications return an empty list on the next construction.
     */
    fun clearAllHistory() {
        _notifications.value = emptyList()
        prefs.edit().remove("notification_history").apply()
    }

    /**
     * Every flag defaults to true, so a fresh install starts with everything enabled.
     */
    private fun loadPreferences(): NotificationPreferences {
        return NotificationPreferences(
            masterEnabled = prefs.getBoolean("master_enabled", true),
            ordersCartEnabled = prefs.getBoolean("orders_cart_enabled", true),
            sellerEnabled = prefs.getBoolean("seller_enabled", true),
            cityLocationEnabled = prefs.getBoolean("city_location_enabled", true),
            searchEnabled = prefs.getBoolean("search_enabled", true),
            systemEnabled = prefs.getBoolean("system_enabled", true),
            soundAndVibrate = prefs.getBoolean("sound_vibrate", true)
        )
    }

    /**
     * A failure here is ignored, which leaves the previously stored history in place.
     */
    private fun saveNotifications(list: List<ActivityNotification>) {
        try {
            val jsonArray = JSONArray()
            // Enforces the 50-item cap again, even for lists that did not come through
            // postNotification.
            for (item in list.take(50)) {
                val obj = JSONObject().apply {
                    put("id", item.id)
                    put("title", item.title)
                    put("message", item.message)
                    put("category", item.category.name)
                    put("timestamp", item.timestamp)
                    // A null URL is stored as an empty string, and loading turns a blank value
                    // back into null.
                    put("targetUrl", item.targetUrl ?: "")
                    put("isRead", item.isRead)
                }
                jsonArray.put(obj)
            }
            prefs.edit().putString("notification_history", jsonArray.toString()).apply()
        } catch (e: Exception) {
        }
    }

    /**
     * Any malformed entry throws, and the whole history then loads as empty instead of partially.
     */
    private fun loadNotifications(): List<ActivityNotification> {
        val jsonString = prefs.getString("notification_history", null) ?: return emptyList()
        return try {
            val jsonArray = JSONArray(jsonString)
            val list = mutableListOf<ActivityNotification>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                // Stores the enum by name, so a renamed or removed category falls back to ALL
                // instead of failing.
                val catName = obj.optString("category", ActivityCategory.ALL.name)
                val category = try {
                    ActivityCategory.valueOf(catName)
                } catch (e: Exception) {
                    ActivityCategory.ALL
                }
                list.add(
                    ActivityNotification(
                        id = obj.getString("id"),
                        title = obj.getString("title"),
                        message = obj.getString("message"),
                        category = category,
                        timestamp = obj.optLong("timestamp", System.currentTimeMillis()),
                        targetUrl = obj.optString("targetUrl").ifBlank { null },
                        isRead = obj.optBoolean("isRead", false)
                    )
                )
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }
}
