package com.example.marketplace

/**
 * What MarketplaceScreen shows, as MarketplaceViewModel keeps it.
 */
data class MarketplaceUiState(
    val currentUrl: String = "",
    val title: String = "",
    val isLoading: Boolean = false,
    val progress: Int = 0,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val hasError: Boolean = false,
    val errorMessage: String? = null,
    val isConnected: Boolean = true,
    val hasNotificationPermission: Boolean = false,
    val unreadNotificationCount: Int = 0,
    val selectedCity: SriLankaCity? = null,
    val showCityDialog: Boolean = false,
    val showAboutDialog: Boolean = false,
    val showNotificationCenter: Boolean = false
)
