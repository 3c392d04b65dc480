/*
 * Tests the notification flow from start to finish through MainActivity's view model: items posted
 * as web activity reach the history and, when preferences and permission allow, the system tray.
 * They also check the center dialog's actions, the toolbar badge, and that preferences and history
 * survive in a freshly built MarketplaceNotificationManager. Every posted item goes through
 * onNativeWebActivity, the same path a page's activity takes.
 */
package com.example

import android.Manifest
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.getBoundsInRoot
import com.example.marketplace.ActivityCategory
import com.example.marketplace.MarketplaceNotificationManager
import com.example.marketplace.NotificationPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationTest : AppTest() {
    /**
     * Posts one activity with fixed "details" text, then waits so Compose shows the new state
     * before the test checks it.
     */
    private fun post(title: String, category: ActivityCategory = ActivityCategory.SEARCH, url: String? = null) {
        viewModel.onNativeWebActivity(title, "details", category, url)
        rule.waitForIdle()
    }

    /**
     * Opens the center through the toolbar button tagged "notification_button".
     */
    private fun openCenter() {
        rule.onNodeWithTag("notification_button").performClick()
        rule.waitForIdle()
    }

    @Test
    fun centerListsNewestFirstAndNavigatesMarksAndClears() {
        post("Older")
        post("Newer", url = "https://marketnest.example/?q=tea")
        openCenter()
        // Comparing top edges on screen shows that the item posted later is drawn above the
        // earlier one.
        assertTrue(rule.onNodeWithText("Newer").getBoundsInRoot().top < rule.onNodeWithText("Older").getBoundsInRoot().top)
        rule.onNodeWithText("Mark all as read").performClick()
        rule.onAllNodesWithContentDescription("Unread").assertCountEquals(0)
        // Tapping an entry that has a URL loads that URL and closes the dialog, which is why the
        // dialog's buttons can no longer be found afterwards.
        rule.onNodeWithText("Newer").performClick()
        rule.waitForIdle()
        assertEquals("https://marketnest.example/?q=tea", lastUrl)
        rule.onNodeWithText("Mark all as read").assertDoesNotExist()

        openCenter()
        rule.onNodeWithText("Clear history").performClick()
        rule.onNodeWithText("No notifications yet.").assertIsDisplayed()
        // Allow only asks for the permission; the banner goes away once the permission is granted
        // and the view model refreshes its status.
        rule.onNodeWithText("Allow").performClick()
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(rule.activity).lastRequestedPermission.requestedPermissions)
        grantNotifications()
        rule.onNodeWithText("Allow").assertDoesNotExist()
    }

    @Test
    fun settingsSwitchesAreKeptAndTestNoticesPost() {
        openCenter()
        // All three switches start on, and each click turns one of them off.
        for (label in listOf("All notifications", "Search & Products", "Sound & vibration")) {
            rule.onNodeWithTag("switch_$label").performScrollTo().performClick()
        }
        val expected = NotificationPreferences(masterEnabled = false, searchEnabled = false, soundAndVibrate = false)
        assertEquals(expected, viewModel.notificationManager.preferences.value)
        // A new manager built on the same context reads the same values, which shows the
        // preferences were saved and not just held in memory.
        assertEquals(expected, MarketplaceNotificationManager(rule.activity).preferences.value)
        rule.onNodeWithTag("test_Seller & Store").performScrollTo().performClick()
        assertEquals("🏪 Seller Portal Notification Active", titles.first())
    }

    @Test
    fun badgeShowsNinePlusAboveNine() {
        viewModel.notificationManager.markAllAsRead()
        repeat(9) { post("Notice $it") }
        rule.onNodeWithTag("notification_button").assertTextContains("9")
        post("Tenth")
        rule.onNodeWithTag("notification_button").assertTextContains("9+")
    }

    @Test
    fun noticeGoesToItsChannelAndOpensItsPage() {
        grantNotifications()
        post("🔍 Tea search", url = "https://marketnest.example/?q=tea")
        // The system notification goes to the channel of its category, and its content intent,
        // when started, opens MainActivity on the notice's URL.
        val notification = systemNotifications.last()
        assertEquals(ActivityCategory.SEARCH.channelId, notification.channelId)
        val opened = shadowOf(notification.contentIntent).savedIntent
        val controller = Robolectric.buildActivity(MainActivity::class.java, opened).setup()
        rule.waitForIdle()
        assertEquals("https://marketnest.example/?q=tea", shadowOf(controller.get().webView()).lastLoadedUrl)
    }

    @Test
    fun disabledCategoryMasterOffOrNoPermissionKeepHistoryOnly() {
        // Before permission is granted, nothing reaches the tray. After that, a disabled category
        // and master set to off each still block it.
        post("No permission")
        assertEquals(0, systemNotifications.size)
        grantNotifications()
        val manager = viewModel.notificationManager
        manager.updatePreferences(NotificationPreferences(sellerEnabled = false))
        post("Seller off", ActivityCategory.SELLER)
        manager.updatePreferences(NotificationPreferences(masterEnabled = false))
        post("Master off")
        assertEquals(0, systemNotifications.size)
        // All three blocked items are still in the history, newest first.
        assertEquals(listOf("Master off", "Seller off", "No permission"), titles.take(3))
        // Going back to the default preferences lets the next post reach the tray, as the first
        // system notification.
        manager.updatePreferences(NotificationPreferences())
        post("Allowed")
        assertEquals(1, systemNotifications.size)
    }

    @Test
    fun historyKeepsTheNewestFiftyWithReadMarksAcrossRestarts() {
        // 55 posts plus one more make 56, and only the newest 50 are kept: "Unread one" followed
        // by Notice 54 down to Notice 6. So the oldest kept item is Notice 6, still marked read
        // after the restore.
        repeat(55) { post("Notice $it") }
        viewModel.notificationManager.markAllAsRead()
        post("Unread one")
        val restored = MarketplaceNotificationManager(rule.activity).notifications.value
        assertEquals(50, restored.size)
        assertEquals("Unread one" to false, restored.first().title to restored.first().isRead)
        assertEquals("Notice 6" to true, restored.last().title to restored.last().isRead)
    }
}
