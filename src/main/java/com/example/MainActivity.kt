/*
 * Hosts the marketplace Compose UI in a single activity and passes an optional page address from
 * the launching intent into the view model. The view model comes from viewModels(), so it outlives
 * configuration changes. onCreate sets the content before reading the extra. onNewIntent repeats
 * the same read for intents delivered to an instance that is already running.
 */
package com.example

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.example.marketplace.MarketplaceScreen
import com.example.marketplace.MarketplaceViewModel
import com.example.ui.theme.MyApplicationTheme

/**
 * Shows the marketplace screen; a notification that opens it hands its page on as TARGET_URL.
 */
class MainActivity : ComponentActivity() {
    /**
     * Scoped to this activity by viewModels(), so onCreate and onNewIntent share the same instance
     * and it survives recreation.
     */
    private val viewModel: MarketplaceViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MyApplicationTheme {
                MarketplaceScreen(viewModel)
            }
        }
        // navigateTo runs only when the extra exists; a missing extra gives null and nothing
        // happens. After recreation the original intent still carries the extra, so navigateTo is
        // called again.
        intent.getStringExtra("TARGET_URL")?.let(viewModel::navigateTo)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent does not replace getIntent(), so only the passed intent is read here.
        intent.getStringExtra("TARGET_URL")?.let(viewModel::navigateTo)
    }
}

@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    // Prefixes the name, e.g. "Android" renders as "MarketHub Android".
    Text(
        text = "MarketHub $name",
        modifier = modifier
    )
}

@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    MyApplicationTheme {
        Greeting("Android")
    }
}
