/*
 * Checks how MainActivity starts: the first screen, the default page it loads and its notification
 * permission request. Also checks that a TARGET_URL extra, given at launch or later through a new
 * intent, picks the page the WebView loads.
 */
package com.example

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {

    @Test
    fun startShowsTheMarketplaceScreenAndAsksForNotifications() {
        rule.onNodeWithText("MarketNest").assertIsDisplayed()
        rule.onNodeWithText("Sri Lanka Local Marketplace").assertIsDisplayed()
        rule.onNodeWithText("Home").assertIsDisplayed()
        // With no TARGET_URL extra, the WebView loads the site's root URL.
        assertEquals("https://marketnest.example/", lastUrl)
        val asked = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in asked)
    }

    @Test
    fun targetUrlOfTheOpeningIntentLoadsInTheWebView() {
        // A second activity is built with the extra, apart from the activity the rule already
        // started.
        val opened = Intent(rule.activity, MainActivity::class.java).putExtra("TARGET_URL", "https://marketnest.example/cart.php")
        val controller = Robolectric.buildActivity(MainActivity::class.java, opened).setup()
        rule.waitForIdle()
        assertEquals("https://marketnest.example/cart.php", shadowOf(controller.get().webView()).lastLoadedUrl)

        // newIntent sends the extra to the activity that is already running, and the loaded page
        // changes with no restart.
        controller.newIntent(Intent(opened).putExtra("TARGET_URL", "https://marketnest.example/?q=tea"))
        rule.waitForIdle()
        assertEquals("https://marketnest.example/?q=tea", shadowOf(controller.get().webView()).lastLoadedUrl)
    }
}
