/*
 * Turns WebView callbacks, connectivity changes and notification-manager flows into one
 * MarketplaceUiState flow, and posts activity notifications along the way. In init, three
 * coroutines collect the network monitor, the notification list and the permission flag into
 * _uiState. onUrlChanged updates the state and then runs URL-based detection, comparing against
 * previousUrl. Navigation actions do not touch the WebView directly; they send WebViewCommand
 * values over a rendezvous channel that the UI consumes through commands.
 */
package com.example.marketplace

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MarketplaceViewModel(application: Application) : AndroidViewModel(application) {
    
    private val networkMonitor = NetworkMonitor(application.applicationContext)
    val notificationManager = MarketplaceNotificationManager(application.applicationContext)
    
    /**
     * The initial state is seeded from the current synchronous values, so the first state
     * collected already shows the real connectivity and permission before any collector in init
     * has run.
     */
    private val _uiState = MutableStateFlow(MarketplaceUiState(
        isConnected = networkMonitor.isCurrentlyConnected,
        hasNotificationPermission = notificationManager.hasNotificationPermission.value
    ))
    val uiState: StateFlow<MarketplaceUiState> = _uiState.asStateFlow()
    
    /**
     * There is no replay or buffer, so send suspends until a collector takes the command. A
     * command sent while nothing collects waits in its coroutine rather than being dropped.
     */
    private val _commands = Channel<WebViewCommand>()
    val commands: Flow<WebViewCommand> = _commands.receiveAsFlow()
    
    /**
     * Holds the last URL passed to onUrlChanged, so detection can compare the new page against the
     * one before it.
     */
    private var previousUrl: String = ""

    init {
        // Observe network connectivity and trigger notifications
        viewModelScope.launch {
            // Each value collected posts one notification, connected or offline, in addition to
            // updating the state.
            networkMonitor.isConnected.collect { connected ->
                _uiState.update { state ->
                    // A network-related error is cleared once the connection comes back
                    val hasError = if (connected && state.hasError && 
                        (state.errorMessage != null && state.errorMessage.contains("network", ignoreCase = true))) {
                        false
                    } else {
                        state.hasError
                    }
                    state.copy(
                        isConnected = connected,
                        hasError = hasError
                    )
                }
                
                if (connected) {
                    notificationManager.postNotification(
                        title = "🌐 Network Connected",
                        message = "Connected to ShopHub Sri Lanka marketplace.",
                        category = ActivityCategory.SYSTEM
                    )
                } else {
                    notificationManager.postNotification(
                        title = "⚠️ Network Offline",
                        message = "No internet connection detected. Please check your data or Wi-Fi.",
                        category = ActivityCategory.SYSTEM
                    )
                }
            }
        }

        // Keep unread count updated
        viewModelScope.launch {
            // The unread count is recomputed from the whole list on every emission rather than
            // adjusted step by step.
            notificationManager.notifications.collect { list ->
                val unread = list.count { !it.isRead }
                _uiState.update { it.copy(unreadNotificationCount = unread) }
            }
        }
        
        // Observe notification permission
        viewModelScope.launch {
            notificationManager.hasNotificationPermission.collect { hasPermission ->
                _uiState.update { it.copy(hasNotificationPermission = hasPermission) }
            }
        }

        // Welcome notification if the list is empty
        if (notificationManager.notifications.value.isEmpty()) {
            notificationManager.postNotification(
                title = "🔔 Activity Notifications Activated",
                message = "You will receive real-time notifications for cart updates, orders, seller events, and city discoveries.",
                category = ActivityCategory.ALL,
                url = "https://shophub.example/"
            )
        }
    }

    fun onUrlChanged(url: String) {
        val oldUrl = previousUrl
        // previousUrl is replaced before detection, so the old value is captured in oldUrl and
        // passed down explicitly.
        previousUrl = url
        // Opaque URLs such as about:blank have no query to read
        val cityId = Uri.parse(url).takeIf { it.isHierarchical }?.getQueryParameter("set_city")
        
        _uiState.update { state ->
            // Pick up the city selected through the URL, if any
            val matchedCity = MarketplaceConstants.CITIES.find { cityId == it.id.toString() }
            state.copy(
                currentUrl = url,
                hasError = false,
                errorMessage = null,
                selectedCity = matchedCity ?: state.selectedCity
            )
        }
        
        // Detect activity based on URL transitions
        if (oldUrl != url && url.isNotBlank()) {
            detectAndNotifyActivity(url, oldUrl)
        }
    }

    /**
     * The checks run in a fixed order and the first one that fires returns, so at most one
     * notification is posted per URL change. For example, moving to cart.php?q=shoes from a page
     * without q posts only the search notification.
     */
    private fun detectAndNotifyActivity(url: String, previousUrl: String) {
        try {
            val uri = Uri.parse(url)
            // An opaque or unparsable previous URL becomes null, so any non-blank query on the new
            // URL counts as a change.
            val previousUri = Uri.parse(previousUrl).takeIf { it.isHierarchical }
            
            // 1. Search activity
            val searchQuery = uri.getQueryParameter("q")
            if (!searchQuery.isNullOrBlank() && previousUri?.getQueryParameter("q") != searchQuery) {
                notificationManager.postNotification(
                    title = "🔍 Search Activity",
                    message = "Browsing search results for \"$searchQuery\" on ShopHub.",
                    category = ActivityCategory.SEARCH,
                    url = url
                )
                return
            }

            // 2. Cart activity
            if (url.contains("cart.php") && !previousUrl.contains("cart.php")) {
                notificationManager.postNotification(
                    title = "🛒 Cart Activity",
                    message = "Viewing your shopping cart. Cash on Delivery is supported.",
                    category = ActivityCategory.ORDERS_CART,
                    url = url
                )
                return
            }
            
            // 3. Seller activity
            if (url.contains("seller_register.php") && !previousUrl.contains("seller_register.php")) {
                notificationManager.postNotification(
                    title = "🏪 Seller Activity",
                    message = "Opened Sri Lanka seller registration portal on ShopHub.",
                    category = ActivityCategory.SELLER,
                    url = url
                )
                return
            }
            
            if (url.contains("seller_login.php") && !previousUrl.contains("seller_login.php")) {
                notificationManager.postNotification(
                    title = "💼 Seller Login Activity",
                    message = "Accessing seller account management portal.",
                    category = ActivityCategory.SELLER,
                    url = url
                )
                return
            }
            
            // 4. City discovery
            val cityIdParam = uri.getQueryParameter("set_city")
            // This branch returns even when no city matches, so an unknown id ends detection
            // without a notification.
            if (!cityIdParam.isNullOrBlank() && previousUri?.getQueryParameter("set_city") != cityIdParam) {
                // Ids are compared as text, so "07" does not match a city whose id is 7, here as in
                // onUrlChanged.
                val matchingCity = MarketplaceConstants.CITIES.find { it.id.toString() == cityIdParam }
                if (matchingCity != null) {
                    notificationManager.postNotification(
                        title = "📍 City Switched: ${matchingCity.name}",
                        message = "Showing local shops and products in ${matchingCity.name} (${matchingCity.district}).",
                        category = ActivityCategory.CITY_LOCATION,
                        url = url
                    )
                }
                return
            }
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * Posts the caller's values unchanged. There is no filtering or de-duplication here.
     */
    fun onNativeWebActivity(title: String, message: String, category: ActivityCategory, url: String?) {
        notificationManager.postNotification(title, message, category, url)
    }

    fun onPageTitleChanged(title: String) {
        if (title.isNotBlank()) {
            _uiState.update { it.copy(title = title) }
            
            // Check title for checkout confirmations
            if (title.contains("Order Placed", ignoreCase = true) || title.contains("Thank you", ignoreCase = true)) {
                notificationManager.postNotification(
                    title = "📦 Order Activity",
                    message = "Order successfully confirmed! Cash on Delivery will be arranged by the local seller.",
                    category = ActivityCategory.ORDERS_CART,
                    url = "https://shophub.example/index.php"
                )
            }
        }
    }

    fun onLoadingProgress(progress: Int) {
        // Any progress of 100 or more ends loading. For example, 99 keeps isLoading true and 100
        // sets it false.
        _uiState.update { it.copy(progress = progress, isLoading = progress < 100) }
    }

    fun onPageStarted() {
        // Only the flag is reset. errorMessage keeps its text until onUrlChanged or reload clears
        // it.
        _uiState.update { it.copy(isLoading = true, hasError = false) }
    }

    fun onPageFinished(canGoBack: Boolean, canGoForward: Boolean) {
        _uiState.update { it.copy(isLoading = false, progress = 100, canGoBack = canGoBack, canGoForward = canGoForward) }
    }

    fun onPageError(errorCode: Int, description: String, failingUrl: String) {
        _uiState.update { 
            // The message combines the description and the code. For example, ("Host not found",
            // -2) gives "Host not found (-2)", which the network collector will not clear.
            it.copy(
                isLoading = false, 
                hasError = true, 
                errorMessage = "$description ($errorCode)"
            ) 
        }
    }

    fun navigateTo(url: String) {
        // Each command is sent from its own coroutine. Because the channel has no buffer, the
        // coroutine stays suspended until the UI collects commands, so callers never block.
        viewModelScope.launch {
            _commands.send(WebViewCommand.LoadUrl(url))
        }
    }

    fun reload() {
        // The error is cleared at once, before the WebView has actually reloaded.
        _uiState.update { it.copy(hasError = false, errorMessage = null) }
        viewModelScope.launch {
            _commands.send(WebViewCommand.Reload)
        }
    }

    fun goBack() {
        viewModelScope.launch {
            _commands.send(WebViewCommand.GoBack)
        }
    }

    fun goForward() {
        viewModelScope.launch {
            _commands.send(WebViewCommand.GoForward)
        }
    }

    fun clearCache() {
        viewModelScope.launch {
            _commands.send(WebViewCommand.ClearCache)
        }
    }

    fun selectCity(city: SriLankaCity) {
        // Closing the dialog is part of the same update, so the selection and the dismissal are
        // applied together.
        _uiState.update { it.copy(selectedCity = city, showCityDialog = false) }
        
        notificationManager.postNotification(
            title = "📍 City Changed: ${city.name}",
            message = "Filtering marketplace sellers and Cash on Delivery products in ${city.name} (${city.district} District).",
            category = ActivityCategory.CITY_LOCATION,
            url = "https://shophub.example/?set_city=${city.id}"
        )
        
        // The city notification above is posted before the page loads. If the UI reports the new
        // URL through onUrlChanged, detection may post a second city notification, unless the
        // previous URL already carried the same set_city value.
        navigateTo("https://shophub.example/?set_city=${city.id}")
    }

    fun setShowCityDialog(show: Boolean) {
        _uiState.update { it.copy(showCityDialog = show) }
    }

    fun setShowAboutDialog(show: Boolean) {
        _uiState.update { it.copy(showAboutDialog = show) }
    }

    fun setShowNotificationCenter(show: Boolean) {
        _uiState.update { it.copy(showNotificationCenter = show) }
    }

    fun refreshPermissionStatus() {
        // Only asks the manager to re-check. The new value reaches uiState through the permission
        // collector started in init.
        notificationManager.updatePermissionStatus()
    }
}
