package com.example.marketplace

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Reports the WebView's page events to the view model; links that are not web pages (tel:,
 * mailto:, …) open in another app.
 */
class MarketplaceWebViewClient(
    private val context: Context,
    private val viewModel: MarketplaceViewModel
) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        viewModel.onPageStarted()
        viewModel.onUrlChanged(url)
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Back and forward availability is read once each page finishes, after its history entry
        // exists.
        viewModel.onPageFinished(view.canGoBack(), view.canGoForward())
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only the page itself failing shows the error card, not one of its images or scripts.
        if (request.isForMainFrame) {
            viewModel.onPageError(error.errorCode, error.description.toString(), request.url.toString())
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val scheme = request.url.scheme
        // Web links stay in the WebView; returning false lets it load them itself.
        if (scheme == "http" || scheme == "https") return false
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
        } catch (e: ActivityNotFoundException) {
            // No app handles this link; the WebView stays where it is.
        }
        // Every other scheme is claimed, even when no app took it, so the WebView never tries to
        // load tel:, mailto: and the like.
        return true
    }
}
