/*
 * Connects a WebView to the view model and to the system file picker. Progress and title events
 * pass straight through, while a file request saves the page's callback through
 * onFilePathCallbackSet and then starts the picker intent that the WebView builds.
 */
package com.example.marketplace

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher

/**
 * Reports progress and titles to the view model, and opens the system picker for a page's file
 * input; the screen's result handler answers the page.
 */
class MarketplaceWebChromeClient(
    private val viewModel: MarketplaceViewModel,
    private val launcher: ActivityResultLauncher<Intent>,
    private val context: Context,
    private val onFilePathCallbackSet: (ValueCallback<Array<Uri>>?) -> Unit
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        viewModel.onLoadingProgress(newProgress)
    }

    override fun onReceivedTitle(view: WebView, title: String) {
        viewModel.onPageTitleChanged(title)
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // The callback is saved before launching, so it is already in place when the launcher's
        // result comes back.
        onFilePathCallbackSet(filePathCallback)
        return try {
            launcher.launch(fileChooserParams.createIntent())
            true
        } catch (e: ActivityNotFoundException) {
            // Clearing the saved callback on failure means a later result cannot answer a request
            // the WebView has already dropped.
            onFilePathCallbackSet(null)
            Toast.makeText(context, "No app found to choose files", Toast.LENGTH_SHORT).show()
            // Returning false tells the WebView that this callback will not be invoked.
            false
        }
    }
}
