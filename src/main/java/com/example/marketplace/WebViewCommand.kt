/*
 * Commands that drive a WebView: load a URL, go back or forward, reload, or clear its cache.
 */
package com.example.marketplace

sealed class WebViewCommand {
    data class LoadUrl(val url: String) : WebViewCommand()
    data object GoBack : WebViewCommand()
    data object GoForward : WebViewCommand()
    data object Reload : WebViewCommand()
    data object ClearCache : WebViewCommand()
}
