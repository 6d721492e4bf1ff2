/*
 * The start (README): launches MainActivity under Robolectric, the host here, with the stand-in
 * backend from stubs/ running. It does the host's part only: it lets the splash and the update
 * check pass, prints what the screen shows and saves a picture of it. Not part of the test run;
 * `mvn -B test -Dtest=AppStart` runs it.
 */
package com.ixrivex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        Backend.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Splash (2.5 s + 0.4 s fade) and the update check (1.5 s after start).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }

        val root = activity.window.decorView
        println("== screen ==")
        printTexts(root)
        ShadowDialog.getLatestDialog()?.let { dialog ->
            println("== dialog ==")
            printTexts(dialog.window!!.decorView)
        }
        // Robolectric's frames keep a drawing time of 0, at which a view whose fade-out has ended
        // (the removed splash) would still be drawn: the host ends those animations first.
        clearEndedAnimations(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target", "app-start.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: $png")
    }

    private fun clearEndedAnimations(view: View) {
        if (view is ViewGroup) {
            view.clearDisappearingChildren()
            for (i in 0 until view.childCount) clearEndedAnimations(view.getChildAt(i))
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
