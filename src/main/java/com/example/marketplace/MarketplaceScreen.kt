/*
 * Shows a full-screen marketplace page in a WebView, framed by a top bar, a bottom navigation bar,
 * a progress line, an offline banner, an error card and three dialogs, all driven by the view
 * model's uiState. User actions call view model methods. WebView work comes back as WebViewCommand
 * values on viewModel.commands, which a collector runs against the current WebView. The WebView is
 * built once in the AndroidView factory and kept in remembered state, shared by the command
 * collector and the back handler. File uploads pass the WebView's callback through
 * filePathCallback until the picker result answers it.
 */
package com.example.marketplace

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationCity
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Badge
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.ui.theme.brandAmber
import com.example.ui.theme.brandGreen
import com.example.ui.theme.brandGreenDark
import kotlinx.coroutines.flow.first

/**
 * Besides what it reads from the view model's state, the screen keeps only the WebView reference,
 * the menu flag and the pending file callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MarketplaceScreen(
    viewModel: MarketplaceViewModel,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // collectAsState recomposes on every uiState emission, so the title, badge, progress line,
    // banner, error card and dialogs all follow the latest state without any other wiring.
    val state by viewModel.uiState.collectAsState()

    // Stays null until the AndroidView factory runs, and the factory then sets it. Because it is
    // snapshot state, the snapshotFlow in the command collector can wait for it to become
    // non-null. The back handler reads it on each press.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Menu visibility lives only in this composable, not in the view model. Each menu item sets it
    // to false before it acts, so the menu closes even when the action starts another activity or
    // fails.
    var menuExpanded by remember { mutableStateOf(false) }

    // Notification permission launcher
    val notifPermLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            viewModel.refreshPermissionStatus()
            if (isGranted) {
                // The toast shows only on a grant, but refreshPermissionStatus is called before
                // the check, so the view model hears about both outcomes.
                Toast.makeText(context, "Activity notifications activated!", Toast.LENGTH_SHORT).show()
            }
        }
    )

    // Keyed on Unit, this runs once each time the screen enters composition, not on recomposition,
    // so the permission prompt is not repeated while the screen stays composed.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On older devices
        // no request is made and the launcher never calls back from here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            notifPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // The chrome client hands the WebView's file chooser callback over through
    // onFilePathCallbackSet, and it waits here until the picker result arrives. The result handler
    // below always answers it with URIs or null and then clears it, so one callback is never
    // answered twice.
    var filePathCallback by remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }

    // Any result other than RESULT_OK (for example a back press in the picker) leaves results
    // null. Passing null to onReceiveValue tells the WebView that nothing was chosen.
    val fileChooserLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { activityResult ->
            var results: Array<Uri>? = null
            if (activityResult.resultCode == Activity.RESULT_OK) {
                // The data intent can be null even on RESULT_OK. In that case results stays null
                // and the callback still gets answered below.
                val intent = activityResult.data
                if (intent != null) {
                    // A multi-select picker fills clipData: a pick of 3 files gives itemCount 3
                    // and an array of 3 URIs. The elvis branch runs only when clipData is null or
                    // empty, and then uses the single intent.data URI. If both are absent, results
                    // stays null.
                    intent.clipData?.takeIf { it.itemCount > 0 }?.let { clip ->
                        results = Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                    } ?: intent.data?.let { data ->
                        results = arrayOf(data)
                    }
                }
            }
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        }
    )

    // Executes WebView commands emitted by the view model on the current WebView, once it exists
    androidx.compose.runtime.LaunchedEffect(viewModel) {
        // Suspends until the factory has stored the WebView, so collection of commands starts only
        // once there is a view to run them on. Whether commands emitted before then are kept
        // depends on how commands is built.
        snapshotFlow { webView }.first { it != null }
        // collect does not return while the effect is active. Each command reads webView when it
        // runs, so a later view set by the update block is used. The effect restarts only if the
        // viewModel instance changes.
        viewModel.commands.collect { command ->
            when (command) {
                is WebViewCommand.LoadUrl -> webView?.loadUrl(command.url)
                is WebViewCommand.Reload -> webView?.reload()
                is WebViewCommand.ClearCache -> webView?.clearCache(true)
                is WebViewCommand.GoBack -> webView?.goBack()
                is WebViewCommand.GoForward -> webView?.goForward()
            }
        }
    }

    // Back navigates inside the WebView, otherwise closes the activity
    BackHandler(enabled = true) {
        // Copied to a local because webView is a delegated state property, which Kotlin cannot
        // smart-cast after the null check.
        val currentWv = webView
        // With history (canGoBack true), back steps one page back inside the WebView. On the first
        // page, or before the view exists, the activity finishes. The handler is always enabled,
        // so default back handling never runs while this screen is composed. If context is not an
        // Activity, the press does nothing.
        if (currentWv != null && currentWv.canGoBack()) {
            currentWv.goBack()
        } else {
            (context as? Activity)?.finish()
        }
    }

    // The top bar is a Column of the app bar, the optional progress line and the offline banner.
    // Scaffold measures this whole Column and pads the content by its height, so the banner
    // shrinks the WebView area instead of covering it.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        Row(
                            modifier = Modifier.clickable { viewModel.navigateTo("https://marketnest.example/") },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // Logo
                            Box(
                                modifier = Modifier
                                    .size(34.dp)
                                    .clip(CircleShape)
                                    .background(Color.White),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Storefront,
                                    contentDescription = "MarketNest Logo",
                                    modifier = Modifier.size(20.dp),
                                    tint = brandGreen
                                )
                            }
                            Spacer(modifier = Modifier.width(10.dp))
                            Column {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = "MarketNest",
                                        style = MaterialTheme.typography.titleMedium,
                                        color = Color.White,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Spacer(modifier = Modifier.width(6.dp))
                                    // A fixed small label chip beside the title. It does not
                                    // change with state.
                                    Surface(
                                        shape = RoundedCornerShape(4.dp),
                                        color = brandAmber
                                    ) {
                                        Text(
                                            text = "LK",
                                            modifier = Modifier.padding(horizontal = 4.dp),
                                            color = Color.Black,
                                            style = MaterialTheme.typography.labelSmall,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                                // With a city chosen, the subtitle reads "📍 <city name>, Sri
                                // Lanka"; for a city named Kandy it shows "📍 Kandy, Sri Lanka".
                                // With selectedCity or its name null, the fixed fallback text
                                // shows. One line with an ellipsis keeps long names from growing
                                // the bar.
                                Text(
                                    text = state.selectedCity?.name?.let { "📍 $it, Sri Lanka" } ?: "Sri Lanka Local Marketplace",
                                    color = Color.White.copy(alpha = 0.85f),
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    },
                    actions = {
                        // City picker
                        IconButton(
                            onClick = { viewModel.setShowCityDialog(true) },
                            modifier = Modifier.testTag("location_button")
                        ) {
                            Icon(Icons.Default.LocationOn, contentDescription = "Select City")
                        }
                        IconButton(
                            onClick = { viewModel.setShowNotificationCenter(true) },
                            modifier = Modifier.testTag("notification_button")
                        ) {
                            // The badge appears only for a count above 0 and is capped in text: 5
                            // shows "5", 12 shows "9+". A count of 0 shows the bare icon.
                            BadgedBox(
                                badge = {
                                    if (state.unreadNotificationCount > 0) {
                                        Badge(
                                            containerColor = brandAmber,
                                            contentColor = Color.Black
                                        ) {
                                            Text(
                                                text = if (state.unreadNotificationCount > 9) "9+" else "${state.unreadNotificationCount}",
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    }
                                }
                            ) {
                                Icon(Icons.Default.Notifications, contentDescription = "Notifications")
                            }
                        }
                        IconButton(
                            onClick = { viewModel.reload() },
                            modifier = Modifier.testTag("refresh_button")
                        ) {
                            // Refresh calls the view model rather than webView directly, like
                            // every other navigation control on this screen.
                            Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                        }
                        Box(
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The Box gives the DropdownMenu an anchor, so the menu opens at the
                            // overflow icon rather than at the corner of the bar.
                            IconButton(
                                onClick = { menuExpanded = true }
                            ) {
                                Icon(Icons.Default.MoreVert, contentDescription = "More options")
                            }
                            DropdownMenu(
                                expanded = menuExpanded,
                                onDismissRequest = { menuExpanded = false }
                            ) {
                                DropdownMenuItem(
                                    text = { Text("Notifications") },
                                    onClick = {
                                        menuExpanded = false
                                        viewModel.setShowNotificationCenter(true)
                                    },
                                    leadingIcon = { Icon(Icons.Default.Notifications, contentDescription = null) }
                                )
                                // Hands state.currentUrl to any app that handles ACTION_VIEW.
                                // startActivity throws when no app matches, and the catch turns
                                // any exception into the toast instead of a crash.
                                DropdownMenuItem(
                                    text = { Text("Open in Browser") },
                                    onClick = {
                                        menuExpanded = false
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(state.currentUrl))
                                        try {
                                            context.startActivity(intent)
                                        } catch (e: Exception) {
                                            Toast.makeText(context, "No browser found", Toast.LENGTH_SHORT).show()
                                        }
                                    },
                                    leadingIcon = { Icon(Icons.Default.OpenInBrowser, contentDescription = null) }
                                )
                                // Sends the current URL as plain text through the system chooser,
                                // so the user picks the target app each time.
                                DropdownMenuItem(
                                    text = { Text("Share") },
                                    onClick = {
                                        menuExpanded = false
                                        val sendIntent = Intent().apply {
                                            action = Intent.ACTION_SEND
                                            putExtra(Intent.EXTRA_TEXT, state.currentUrl)
                                            type = "text/plain"
                                        }
                                        context.startActivity(Intent.createChooser(sendIntent, "Share MarketNest Link"))
                                    },
                                    leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) }
                                )
                                // The ClearCache command handled by the collector above calls
                                // clearCache(true), which removes disk-cached files as well as the
                                // in-memory cache.
                                DropdownMenuItem(
                                    text = { Text("Clear Cache") },
                                    onClick = {
                                        menuExpanded = false
                                        viewModel.clearCache()
                                    },
                                    leadingIcon = { Icon(Icons.Default.DeleteSweep, contentDescription = null) }
                                )
                                // Only sets the view model flag. The dialog itself is shown at the
                                // end of this function when state.showAboutDialog is true.
                                DropdownMenuItem(
                                    text = { Text("About") },
                                    onClick = {
                                        menuExpanded = false
                                        viewModel.setShowAboutDialog(true)
                                    },
                                    leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) }
                                )
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = brandGreen,
                        navigationIconContentColor = Color.White,
                        titleContentColor = Color.White,
                        actionIconContentColor = Color.White
                    )
                )
                // Shown only while isLoading. progress is read as a percentage: 45 becomes 0.45f.
                // The lambda form reads the value when the bar draws, so progress changes do not
                // rebuild the bar.
                if (state.isLoading) {
                    LinearProgressIndicator(
                        progress = { state.progress / 100f },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(3.dp),
                        color = brandAmber,
                        trackColor = brandGreenDark
                    )
                }
                // Offline banner
                AnimatedVisibility(
                    visible = !state.isConnected,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    // Fades in whenever state.isConnected is false, whatever the WebView is
                    // showing, and fades out once connectivity returns.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.errorContainer)
                            .padding(horizontal = 16.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.WifiOff,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onErrorContainer
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "You are offline. Check your internet connection.",
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        },
        bottomBar = {
            NavigationBar(
                containerColor = MaterialTheme.colorScheme.surface,
                tonalElevation = 8.dp
            ) {
                // Read once so that every item's selected test uses the same URL snapshot.
                val currentUrl = state.currentUrl
                
                // Home counts as selected for the root URL (endsWith the host and slash) or any
                // URL containing index.php, query strings included. Both forms are treated as the
                // same page, though the tap always loads index.php.
                NavigationBarItem(
                    selected = currentUrl.endsWith("marketnest.example/") || currentUrl.contains("index.php"),
                    onClick = { viewModel.navigateTo("https://marketnest.example/index.php") },
                    icon = { Icon(Icons.Default.Home, contentDescription = "Home") },
                    label = { Text("Home") },
                    modifier = Modifier.testTag("nav_home"),
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = brandGreen,
                        indicatorColor = MaterialTheme.colorScheme.primaryContainer
                    )
                )
                // Never marked selected, since the tap opens the city dialog instead of loading a
                // page. The label shows the chosen city's name, or the fallback text when none is
                // chosen.
                NavigationBarItem(
                    selected = false, // Opens the city picker instead of a page
                    onClick = { viewModel.setShowCityDialog(true) },
                    icon = { Icon(Icons.Default.LocationCity, contentDescription = "Cities") },
                    label = { Text(state.selectedCity?.name ?: "Cities", overflow = TextOverflow.Ellipsis, maxLines = 1) },
                    modifier = Modifier.testTag("nav_city"),
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = brandGreen,
                        indicatorColor = MaterialTheme.colorScheme.primaryContainer
                    )
                )
                // Matching uses contains, so a cart URL with a query string or fragment still
                // selects this item.
                NavigationBarItem(
                    selected = currentUrl.contains("cart.php"),
                    onClick = { viewModel.navigateTo("https://marketnest.example/cart.php") },
                    icon = { Icon(Icons.Default.ShoppingCart, contentDescription = "Cart") },
                    label = { Text("Cart") },
                    modifier = Modifier.testTag("nav_cart"),
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = brandGreen,
                        indicatorColor = MaterialTheme.colorScheme.primaryContainer
                    )
                )
                // Selected on any URL that contains seller_login.php. This does not overlap with
                // the Sell item's match on seller_register.php.
                NavigationBarItem(
                    selected = currentUrl.contains("seller_login.php"),
                    onClick = { viewModel.navigateTo("https://marketnest.example/seller_login.php") },
                    icon = { Icon(Icons.Default.Person, contentDescription = "Login") },
                    label = { Text("Login") },
                    modifier = Modifier.testTag("nav_login"),
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = brandGreen,
                        indicatorColor = MaterialTheme.colorScheme.primaryContainer
                    )
                )
                // Sell uses amber and the secondary container colors, unlike the other items'
                // green and primary ones, so it stands out when selected.
                NavigationBarItem(
                    selected = currentUrl.contains("seller_register.php"),
                    onClick = { viewModel.navigateTo("https://marketnest.example/seller_register.php") },
                    icon = { Icon(Icons.Default.Store, contentDescription = "Sell") },
                    label = { Text("Sell") },
                    modifier = Modifier.testTag("nav_sell"),
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = brandAmber,
                        indicatorColor = MaterialTheme.colorScheme.secondaryContainer
                    )
                )
            }
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.TopStart
        ) {
            // WebView Integration
            AndroidView(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("marketplace_webview"),
                factory = { ctx ->
                    val wv = WebView(ctx).apply {
                        // MATCH_PARENT makes the WebView fill the AndroidView box that Scaffold
                        // has already padded.
                        layoutParams = android.view.ViewGroup.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        // JavaScript and DOM storage are on. File URLs are off while content URIs
                        // are allowed. Pinch zoom works with the on-screen zoom buttons hidden.
                        // Wide viewport together with overview mode scales pages laid out wider
                        // than the screen to fit its width.
                        settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            databaseEnabled = true
                            cacheMode = WebSettings.LOAD_DEFAULT
                            allowFileAccess = false
                            allowContentAccess = true
                            setSupportZoom(true)
                            builtInZoomControls = true
                            displayZoomControls = false
                            useWideViewPort = true
                            loadWithOverviewMode = true
                            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                            // Appends a suffix to the default user agent, so every request from
                            // this view carries the default agent string plus this marker, which
                            // server-side code can match on.
                            userAgentString = userAgentString + " MarketNestApp/1.0 (Android Mobile)"
                        }
                        
                        // Cookies handling
                        val cookieManager = CookieManager.getInstance()
                        // CookieManager is a process-wide singleton, so this first line affects
                        // every WebView in the app. The next line allows third-party cookies only
                        // for this WebView instance.
                        cookieManager.setAcceptCookie(true)
                        cookieManager.setAcceptThirdPartyCookies(this, true)
                        
                        // Register Native Javascript Bridge Interface
                        addJavascriptInterface(
                            OurFamilyWebInterface { title, message, category, url ->
                                viewModel.onNativeWebActivity(title, message, category, url)
                            },
                            "OurFamilyAndroid"
                        )
                        
                        // Register WebChromeClient (file chooser support)
                        webChromeClient = MarketplaceWebChromeClient(
                            viewModel = viewModel,
                            launcher = fileChooserLauncher,
                            context = ctx,
                            onFilePathCallbackSet = { callback -> filePathCallback = callback }
                        )
                        
                        // Register WebViewClient
                        webViewClient = MarketplaceWebViewClient(ctx, viewModel)
                        
                        // The factory runs once, when the AndroidView first enters composition, so
                        // this initial load is not repeated on recomposition. The settings, the
                        // cookie rules, the JavaScript interface and both clients are all set
                        // above before this call, so the first page already sees them. Storing the
                        // built view in webView afterwards releases the command collector's wait.
                        loadUrl("https://marketnest.example/")
                    }
                    webView = wv
                    wv
                },
                update = { wv ->
                    webView = wv
                }
            )

            // Error card shown when the page fails to load
            if (state.hasError) {
                // Declared after the AndroidView in the same Box, so while hasError is true the
                // card draws on top of the WebView. The WebView stays composed underneath with its
                // history intact.
                Card(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface
                    ),
                    shape = RoundedCornerShape(16.dp),
                    elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(28.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Box(
                            modifier = Modifier
                                .size(64.dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.errorContainer),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.WifiOff,
                                contentDescription = "Connection issue",
                                modifier = Modifier.size(36.dp),
                                tint = MaterialTheme.colorScheme.error
                            )
                        }
                        Spacer(modifier = Modifier.height(18.dp))
                        Text(
                            text = "Connection Failed",
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "Unable to connect to MarketNest Marketplace. Please verify your internet connection and tap retry.",
                            modifier = Modifier.padding(horizontal = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // The view model's detail text is shown only when it is non-null and not
                        // blank. A message of only spaces is hidden.
                        state.errorMessage?.let { msg ->
                            if (msg.isNotBlank()) {
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = msg,
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(24.dp))
                        // Neither button changes hasError here, so the card stays until the view
                        // model's state says otherwise.
                        Button(
                            onClick = { viewModel.reload() },
                            modifier = Modifier
                                .fillMaxWidth(0.7f)
                                .height(48.dp)
                                .testTag("retry_button"),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = brandGreen)
                        ) {
                            Text("Retry")
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        // Unlike Retry, which reloads the current page, this goes to the root URL,
                        // so a failing deep link can be left behind.
                        Button(
                            onClick = { viewModel.navigateTo("https://marketnest.example/") },
                            modifier = Modifier
                                .fillMaxWidth(0.7f)
                                .height(48.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.outlinedButtonColors()
                        ) {
                            Text("Go to Home")
                        }
                    }
                }
            }
        }
    }

    // Dialogs
    if (state.showCityDialog) {
        // Each dialog is composed only while its state flag is true, and every onDismiss clears
        // that flag through the view model. Choosing a city only calls selectCity; whether the
        // dialog closes is up to the view model's state.
        CitySelectionDialog(
            selectedCity = state.selectedCity,
            onCitySelected = { city ->
                viewModel.selectCity(city)
            },
            onDismiss = {
                viewModel.setShowCityDialog(false)
            }
        )
    }

    if (state.showAboutDialog) {
        // Dismissing clears showAboutDialog, which removes this dialog on the next recomposition.
        AboutMarketplaceDialog(
            onDismiss = {
                viewModel.setShowAboutDialog(false)
            }
        )
    }

    if (state.showNotificationCenter) {
        // Gets the view model's notificationManager directly. Its permission request reuses
        // notifPermLauncher, so the same result handling (refreshPermissionStatus, then the toast
        // on a grant) runs on this path too. Below API 33 the request does nothing. Route URLs
        // from notifications go through navigateTo like the bar's buttons.
        NotificationCenterDialog(
            notificationManager = viewModel.notificationManager,
            onRequestPermission = {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    notifPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                }
            },
            onNavigate = { routeUrl ->
                viewModel.navigateTo(routeUrl)
            },
            onDismiss = {
                viewModel.setShowNotificationCenter(false)
            }
        )
    }
}
