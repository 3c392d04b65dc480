/*
 * Drives MainActivity's main screen the way a user would: bottom navigation, the city picker, the
 * overflow menu's actions and the About dialog. Because the tests use Robolectric, no real page
 * loads. After a click triggers a load, page() reports the URL as started so the view model
 * updates the current page, which the selected tab, the location header and the menu actions
 * depend on. Started activities and toasts are read from Robolectric shadows.
 */
package com.example

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.marketplace.AboutBody
import com.example.marketplace.AboutHeader
import com.example.marketplace.CloseButtonContent
import com.example.marketplace.MarketplaceConstants
import com.example.marketplace.OpenWebsiteButtonContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ScreenTest : AppTest() {
    /**
     * Opens the overflow menu by its "More options" description, taps the named item and waits for
     * the UI to settle.
     */
    private fun menu(item: String) {
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText(item).performClick()
        rule.waitForIdle()
    }

    @Test
    fun bottomNavigationLoadsPagesAndMarksTheCurrentOne() {
        // Each tab must load its own URL. The tab only shows as selected after page() reports that
        // URL as the current page.
        for ((tag, url) in listOf(
            "nav_home" to "https://marketnest.example/index.php",
            "nav_cart" to "https://marketnest.example/cart.php",
            "nav_login" to "https://marketnest.example/seller_login.php",
            "nav_sell" to "https://marketnest.example/seller_register.php"
        )) {
            rule.onNodeWithTag(tag).performClick()
            rule.waitForIdle()
            assertEquals(url, lastUrl)
            page(url)
            rule.onNodeWithTag(tag).assertIsSelected()
        }
        // The city tab opens the same city dialog that the location button does.
        rule.onNodeWithTag("nav_city").performClick()
        rule.onNodeWithText("Select Your City").assertIsDisplayed()
    }

    @Test
    fun cityPickerSelectsACityAndLoadsItsPage() {
        rule.onNodeWithTag("location_button").performClick()
        // The picker is expected to list 15 cities, one "city_item" node each.
        rule.onAllNodesWithTag("city_item").assertCountEquals(15)
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Select Your City").assertDoesNotExist()

        rule.onNodeWithTag("location_button").performClick()
        // The city may be below the fold in the scrolling list, so the test scrolls to it before
        // clicking. Picking a city closes the dialog and posts a City Changed notice.
        rule.onNodeWithText("Gampaha").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Select Your City").assertDoesNotExist()
        assertEquals("📍 City Changed: Gampaha", titles.first())
        // Reporting the page that picking the city loaded lets the header and the city tab pick up
        // the new city.
        page(lastUrl)
        rule.onNodeWithText("📍 Gampaha, Sri Lanka").assertIsDisplayed()
        rule.onNodeWithTag("nav_city").assertTextContains("Gampaha")
    }

    @Test
    fun menuOpensBrowserShareAboutAndClearsCache() {
        // Open in Browser and Share both use the current page, so the test sets it first.
        page("https://marketnest.example/cart.php")
        val app = shadowOf(rule.activity.application)
        menu("Open in Browser")
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://marketnest.example/cart.php", view.action to view.dataString)
        menu("Share")
        // Share starts a chooser, and the actual share intent, carrying the URL as EXTRA_TEXT, is
        // wrapped inside it as EXTRA_INTENT.
        val share = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://marketnest.example/cart.php", share.getStringExtra(Intent.EXTRA_TEXT))
        menu("Clear Cache")
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        menu("About")
        rule.onNodeWithText("LocalMart").assertIsDisplayed()
        rule.onNodeWithText("Close").performClick()
        menu("Notifications")
        rule.onNodeWithText("Mark all as read").assertIsDisplayed()

        // With activity checking on, Robolectric raises ActivityNotFoundException for an intent
        // that no app resolves. Opening the browser then shows a toast and nothing is started.
        app.checkActivities(true)
        rule.onNodeWithText("Close").performClick()
        menu("Open in Browser")
        assertEquals("No browser found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aboutDialogOpensTheWebsiteOrCloses() {
        menu("About")
        rule.onNodeWithText("Cash on Delivery Platform connecting local businesses directly with consumers across Sri Lanka.").assertIsDisplayed()
        rule.onNodeWithText("Website: https://localmart.example/").assertIsDisplayed()
        // Open Website starts a view intent for the base URL and also closes the dialog.
        rule.onNodeWithText("Open Website").performClick()
        assertEquals(MarketplaceConstants.BASE_URL, shadowOf(rule.activity).nextStartedActivity.dataString)
        rule.onNodeWithText("Open Website").assertDoesNotExist()
        menu("About")
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("Open Website").assertDoesNotExist()
    }

    @Test
    fun composablesThatNothingCallsRender() {
        // Sets new content on the activity, replacing its screen, so that these composables are
        // drawn on their own and their texts can be found.
        rule.runOnUiThread {
            rule.activity.setContent {
                Column {
                    Greeting("Android")
                    AboutHeader()
                    AboutBody()
                    Row { OpenWebsiteButtonContent() }
                    Row { CloseButtonContent() }
                }
            }
        }
        for (text in listOf("MarketHub Android", "LocalMart", "Website: https://localmart.example/", "Open Website", "Close")) {
            rule.onNodeWithText(text).assertIsDisplayed()
        }
    }
}
