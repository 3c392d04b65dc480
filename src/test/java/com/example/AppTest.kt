package com.example

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.example.marketplace.MarketplaceViewModel
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts MainActivity as the app does, and drives its WebView's registered clients as a page would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // androidx keeps the first Application it sees in a static factory, which would hand later tests'
    // view models a stale one: each test starts without it.
    @get:Rule(order = 0)
    val freshViewModelFactory = object : ExternalResource() {
        override fun before() {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * Order 1 makes the activity start only after the factory reset in the rule above.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up in the activity's own store each time, so a test sees the same instance the screen
     * uses.
     */
    val viewModel get() = ViewModelProvider(rule.activity)[MarketplaceViewModel::class.java]
    val webView get() = rule.activity.webView()
    /**
     * Robolectric records only URLs passed to loadUrl; simulated page events do not change this
     * value.
     */
    val lastUrl get() = shadowOf(webView).lastLoadedUrl
    val titles get() = viewModel.notificationManager.notifications.value.map { it.title }
    val systemNotifications
        get() = shadowOf(rule.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Robolectric's WebView fetches nothing, so a navigation is faked by calling the registered
     * client's onPageStarted directly.
     */
    fun page(url: String) {
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        rule.waitForIdle()
    }

    /**
     * Granting in the shadow alone is not enough; the view model must re-read the permission.
     */
    fun grantNotifications() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        viewModel.refreshPermissionStatus()
    }
}

/**
 * Depth-first search of the view tree for the first WebView; the !! fails the test when there is
 * none.
 */
fun android.app.Activity.webView(): WebView {
    fun find(v: android.view.View): WebView? = v as? WebView
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(window.decorView)!!
}
