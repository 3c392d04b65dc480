/*
 * Exercises the web screen under Robolectric by calling the WebView's shadowed chrome and view
 * clients, the connectivity callbacks, the JavaScript bridge and activity results directly, then
 * checking the Compose tree, the view model's state and the posted activity titles. The helpers
 * build a fake main-frame request, inject a load error and flip connectivity, and each one waits
 * for idle so that Compose recomposes before the caller asserts. The tests read titles newest
 * first, so titles.first() is always the latest post.
 */
package com.example

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.marketplace.ActivityCategory
import com.example.marketplace.OurFamilyWebInterface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

class WebPageTest : AppTest() {
    /**
     * This is a getter rather than a stored value, so each access reads whichever chrome client
     * the WebView holds at that moment.
     */
    private val chrome get() = shadowOf(webView).webChromeClient

    /**
     * A main-frame GET with a user gesture. The error helper and the link test both use it so that
     * the clients treat it as a top-level navigation.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun fail(description: String) {
        val error = object : WebResourceError() {
            // The card prints the description followed by this code in parentheses, as in
            // "net::ERR_NAME_NOT_RESOLVED (-2)".
            override fun getErrorCode() = -2
            override fun getDescription() = description
        }
        shadowOf(webView).webViewClient.onReceivedError(webView, request("https://marketnest.example/"), error)
        rule.waitForIdle()
    }

    private fun network(connected: Boolean) {
        val cm = rule.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When no network is active, it falls back to a new shadow network with id 1 so that the
        // callbacks still get a Network argument.
        val net = cm.activeNetwork ?: ShadowNetwork.newInstance(1)
        // Every registered callback receives the same event, so any listener the app registered
        // sees the change.
        shadowOf(cm).networkCallbacks.forEach { if (connected) it.onAvailable(net) else it.onLost(net) }
        rule.waitForIdle()
    }

    @Test
    fun progressAndTitleFollowThePage() {
        chrome.onProgressChanged(webView, 40)
        rule.waitForIdle()
        // A progress of 40 is expected as 0.4 on a 0 to 1 range.
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.4f, 0f..1f))).assertExists()
        chrome.onReceivedTitle(webView, "Thank you - MarketNest")
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://marketnest.example/")
        rule.waitForIdle()
        // Once the page finishes, no bar with that value should remain. The title from
        // onReceivedTitle should reach the UI state, and the newest post should be Order Activity.
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.4f, 0f..1f))).assertDoesNotExist()
        assertEquals("Thank you - MarketNest", viewModel.uiState.value.title)
        assertEquals("📦 Order Activity", titles.first())
    }

    @Test
    fun urlActivityPostsOncePerChange() {
        // Counts titles before the loads. Because titles are newest first, take(titles.size -
        // before) yields only this test's posts, in reverse load order.
        val before = titles.size
        page("https://marketnest.example/?q=shoes")
        page("https://marketnest.example/?q=shoes")
        page("https://marketnest.example/cart.php")
        page("https://marketnest.example/seller_register.php")
        page("https://marketnest.example/seller_login.php")
        page("https://marketnest.example/?set_city=4")
        page("https://marketnest.example/?set_city=99")
        // Seven loads give five titles. The repeated shoes search posts once, and set_city=99
        // posts nothing, while set_city=4 names Kandy.
        assertEquals(
            listOf("📍 City Switched: Kandy", "💼 Seller Login Activity", "🏪 Seller Activity", "🛒 Cart Activity", "🔍 Search Activity"),
            titles.take(titles.size - before)
        )
    }

    @Test
    fun setCityUrlSelectsExactlyThatCity() {
        // City 12 should show Gampaha and city 1 should show Colombo, so the id picks exactly one
        // city.
        page("https://marketnest.example/?set_city=12")
        rule.onNodeWithText("📍 Gampaha, Sri Lanka").assertIsDisplayed()
        page("https://marketnest.example/?set_city=1")
        rule.onNodeWithText("📍 Colombo, Sri Lanka").assertIsDisplayed()
        assertEquals("📍 City Switched: Colombo", titles.first())
        page("about:blank")
        page("https://marketnest.example/?q=tea")
        assertEquals("🔍 Search Activity", titles.first())
    }

    @Test
    fun loadErrorShowsTheCardThatRetriesOrGoesHome() {
        page("https://marketnest.example/cart.php")
        fail("net::ERR_NAME_NOT_RESOLVED")
        rule.onNodeWithText("net::ERR_NAME_NOT_RESOLVED (-2)").assertIsDisplayed()
        // Retry should hide the card and reload the WebView exactly once.
        rule.onNodeWithText("Retry").performClick()
        rule.onNodeWithText("Connection Failed").assertDoesNotExist()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // Navigating to the cart again before the second failure brings the card back, so that Go
        // to Home can be pressed. Home is expected to load the site root.
        viewModel.navigateTo("https://marketnest.example/cart.php")
        fail("net::ERR_TIMED_OUT")
        rule.onNodeWithText("Go to Home").performClick()
        rule.waitForIdle()
        assertEquals("https://marketnest.example/", lastUrl)
    }

    @Test
    fun linksThatAreNotWebPagesOpenInAnotherApp() {
        val client = shadowOf(webView).webViewClient
        // An https link returns false, so the WebView loads it itself. A tel: link returns true,
        // and the app starts an ACTION_VIEW intent with the same URI.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://marketnest.example/cart.php")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+94112345678")))
        val dial = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "tel:+94112345678", dial.action to dial.dataString)
    }

    @Test
    fun connectivityShowsTheOfflineBannerAndClearsANetworkError() {
        network(false)
        rule.onNodeWithText("You are offline. Check your internet connection.").assertIsDisplayed()
        assertEquals("⚠️ Network Offline", titles.first())
        // The error is injected while offline. Reconnecting should then clear both the banner and
        // this card and post Network Connected.
        fail("Network unreachable")
        network(true)
        rule.onNodeWithText("You are offline. Check your internet connection.").assertDoesNotExist()
        rule.onNodeWithText("Connection Failed").assertDoesNotExist()
        assertEquals("🌐 Network Connected", titles.first())
    }

    @Test
    fun javascriptBridgePostsItsNotices() {
        // The bridge is looked up by the name it was registered under.
        val bridge = shadowOf(webView).getJavascriptInterface("OurFamilyAndroid") as OurFamilyWebInterface
        // An unknown category ("nonsense") is expected to fall back to ALL. Empty strings for the
        // order and the cart give the default messages.
        bridge.postActivityNotification("Deal", "Half price", "nonsense", null)
        bridge.onOrderPlaced("")
        bridge.onAddToCart("")
        bridge.onSellerAction("Login", "Signed in")
        bridge.onSearchAction("red tea")
        rule.waitForIdle()
        // Notifications are newest first, so taking five and reversing them restores call order.
        val posted = viewModel.notificationManager.notifications.value.take(5).reversed()
        assertEquals(ActivityCategory.ALL, posted[0].category)
        assertEquals("Your order has been submitted to the local seller.", posted[1].message)
        assertEquals("New product added to your cart.", posted[2].message)
        assertEquals("🏪 Seller Activity: Login", posted[3].title)
        // The space in the search becomes %20 in a target URL on the marketway host.
        assertEquals("https://marketway.example/?q=red%20tea", posted[4].targetUrl)
    }

    @Test
    fun backAndCommandsReachTheWebView() {
        val shadow = shadowOf(webView)
        // Two history entries let the WebView go back.
        shadow.pushEntryToHistory("https://marketnest.example/")
        shadow.pushEntryToHistory("https://marketnest.example/?q=tea")
        viewModel.navigateTo("https://marketnest.example/cart.php")
        viewModel.reload()
        viewModel.goBack()
        viewModel.goForward()
        viewModel.clearCache()
        rule.waitForIdle()
        assertEquals("https://marketnest.example/cart.php", shadow.lastLoadedUrl)
        // Each view-model command reaches the WebView once.
        assertEquals(listOf(1, 1, 1), listOf(shadow.reloadInvocations, shadow.goBackInvocations, shadow.goForwardInvocations))
        assertTrue(shadow.wasClearCacheCalled())

        // With history, the first back press goes back in the WebView. The second is expected to
        // finish the activity instead.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, shadow.goBackInvocations)
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun fileInputGetsTheChosenFilesOrNull() {
        // Collects every value handed to a file callback, in order.
        val answers = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val activity = shadowOf(rule.activity)
        val chosen = Uri.parse("content://media/photo.jpg")
        // Returns true when a picker was started. RESULT_OK with data should answer with an array
        // holding that URI, and RESULT_CANCELED should answer with null.
        assertTrue(chrome.onShowFileChooser(webView, ValueCallback { answers += it }, params))
        val picker = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        activity.receiveResult(picker, Activity.RESULT_OK, Intent().setData(chosen))
        assertTrue(chrome.onShowFileChooser(webView, ValueCallback { answers += it }, params))
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        rule.waitForIdle()
        assertArrayEquals(arrayOf(chosen), answers[0])
        assertNull(answers[1])

        // With checkActivities on, Robolectric starts only intents an activity resolves, so the
        // picker can't start. The chooser then returns false and shows a toast.
        shadowOf(rule.activity.application).checkActivities(true)
        assertFalse(chrome.onShowFileChooser(webView, ValueCallback { answers += it }, params))
        assertEquals("No app found to choose files", ShadowToast.getTextOfLatestToast())
    }
}
