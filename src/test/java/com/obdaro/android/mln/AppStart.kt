package com.obdaro.android.mln

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obdaro.android.mln.app.activity.menuTitles
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start under Robolectric (not one of the tests): launches the launcher activity with
 * the stubs/ server running, prints what the home screen shows and saves it to target/home-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val home = TestApp.launchHome()
        // Posted main-thread work runs first, so the home screen's views are bound before they are
        // read.
        ShadowLooper.idleMainLooper()
        val root = home.window.decorView
        println("Screen: ${home.localClassName}, toolbar items: ${home.menuTitles()}")
        printTexts(root)
        // The bitmap uses the decor view's laid-out size. Native graphics mode makes the drawing
        // real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/home-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/home-screen.png")
    }

    private fun printTexts(view: View) {
        // Only shown, non-blank texts are printed, depth first in child order.
        if (view is TextView && view.isShown && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
