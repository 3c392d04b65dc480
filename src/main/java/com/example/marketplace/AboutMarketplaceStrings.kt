package com.example.marketplace

/**
 * The texts of the About dialog, the same as its pieces in AboutMarketplaceDialogContent.kt.
 */
object AboutMarketplaceStrings {
    /**
     * ScreenTest finds these texts word for word, so changing one means changing the literal it
     * searches for.
     */
    const val TITLE = "LocalMart"
    const val INTRO = "Cash on Delivery Platform connecting local businesses directly with consumers across Sri Lanka."
    const val CONTACT_SOURCE = "Sri Lanka Local Marketplace"
    const val URL_SUBTITLE = "Website: https://localmart.example/"
    const val BUTTON_CONFIRM = "Open Website"
    const val BUTTON_DISMISS = "Close"
}
