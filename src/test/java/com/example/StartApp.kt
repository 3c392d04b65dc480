package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start, doing the host's part and no more: launches MainActivity under Robolectric, lets it
 * settle, prints the screen's semantics tree and writes target/screen.png.
 * Run it with `mvn test -Dtest=StartApp`; the plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Waits for the first composition and pending work, so the printed tree and the picture
        // show a settled screen.
        rule.waitForIdle()
        println(rule.onRoot().printToString())
        val screen = rule.activity.window.decorView
        // The NATIVE graphics mode above lets this draw real pixels, and the bitmap takes the
        // decor view's laid-out size.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote " + File("target/screen.png").absolutePath)
    }
}
