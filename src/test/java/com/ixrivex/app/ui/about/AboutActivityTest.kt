/*
 * Test of the about screen (AboutActivity): version, the announcement and update checks against the
 * stand-in backend (stubs/), sharing the app and opening the website.
 */
package com.ixrivex.app.ui.about

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.ixrivex.app.Backend
import com.ixrivex.app.R
import com.ixrivex.app.waitFor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * A single test walks the about screen from top to bottom against the backend.
 */
@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Test
    fun showsVersionChecksSharesAndOpensTheWebsite() {
        Backend.start()
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val shadow = shadowOf(about)
        assertEquals("版本 1.0.0", about.findViewById<TextView>(R.id.tvVersion).text)

        about.findViewById<View>(R.id.itemCheckUpdate).performClick()
        // While the installed version code is below the server's, the check shows a new-version
        // dialog once its answer arrives.
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("发现新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // Installed at the server's version, the check says so.
        shadowOf(about.packageManager).getInternalMutablePackageInfo(about.packageName).longVersionCode = 2
        about.findViewById<View>(R.id.itemCheckUpdate).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "已是最新版本" }

        about.findViewById<View>(R.id.itemAnnouncement).performClick()
        // The announcement is a custom Dialog and not an AlertDialog, so the wait ends when the
        // latest dialog stops being an AlertDialog.
        waitFor { ShadowDialog.getLatestDialog() !is android.app.AlertDialog }
        val announcement: Dialog = ShadowDialog.getLatestDialog()
        assertEquals("功能投票", announcement.findViewById<TextView>(R.id.tvDialogTitle).text)

        about.findViewById<View>(R.id.itemShare).performClick()
        // Share starts a chooser that wraps a SEND intent whose text holds the site address.
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://app.backend.example/"))

        // Website starts a VIEW intent on the site address.
        about.findViewById<View>(R.id.itemWebsite).performClick()
        val site = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("https://app.backend.example/", site.dataString)

        // toolbar back closes the screen
        val toolbar = about.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        // Idle runs the queued main-thread work before the test checks that the screen is
        // finishing.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(about.isFinishing)
    }
}
