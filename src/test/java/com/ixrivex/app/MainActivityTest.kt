/*
 * Tests of the main screen (MainActivity): splash and the four pages behind the bottom bar, the
 * update check and the announcement after it (stand-in backend, stubs/), and back twice to exit.
 */
package com.ixrivex.app

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.ixrivex.app.ui.editor.EditorFragment
import com.ixrivex.app.ui.files.FilesFragment
import com.ixrivex.app.ui.me.MeFragment
import com.ixrivex.app.ui.terminal.TerminalFragment
import com.ixrivex.app.utils.AnnouncementDialog
import com.ixrivex.app.utils.AnnouncementManager

import java.time.Duration

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun startBackend() = Backend.start()

    @Test
    fun startsMainActivityAndSwitchesThroughItsFourPages() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val b = activity.binding
        assertNotNull(activity.findViewById<View>(R.id.logoImage))
        assertEquals(View.GONE, b.bottomNavContainer.visibility)

        // the splash fades out after 2.5 s + 0.4 s, then the bottom bar shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNull(activity.findViewById<View>(R.id.logoImage))
        assertEquals(View.VISIBLE, b.bottomNavContainer.visibility)

        val tabs = listOf(b.tabHome, b.tabDiscover, b.tabMessage, b.tabProfile)
        val labels = listOf(b.labelHome, b.labelDiscover, b.labelMessage, b.labelProfile)
        val pages = listOf(EditorFragment::class.java, FilesFragment::class.java, TerminalFragment::class.java, MeFragment::class.java)
        for (i in listOf(3, 1, 2, 0)) {
            tabs[i].performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(i, b.viewPager.currentItem)
            val page = activity.supportFragmentManager.findFragmentByTag("f$i")!!
            assertSame(pages[i], page.javaClass)
            assertTrue(page.isResumed && page.view != null)
            labels.forEachIndexed { k, label ->
                val color = activity.getColor(if (k == i) R.color.primary else android.R.color.darker_gray)
                assertEquals(color, label.currentTextColor)
            }
        }
    }

    @Test
    fun offersTheUpdateThenTheVoteWhichReachesTheServer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // installed versionCode 1, stubs/update.json offers 2
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val update = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("发现新版本", shadowOf(update).title)
        assertTrue(shadowOf(update).message.contains("版本: 1.1.0"))
        assertEquals("更新", update.getButton(AlertDialog.BUTTON_POSITIVE).text)

        // "稍后" goes on to the announcement: stubs/announcement.json is a vote with two options
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor { ShadowDialog.getLatestDialog() !== update }
        val vote = ShadowDialog.getLatestDialog()
        assertEquals("功能投票", vote.findViewById<TextView>(R.id.tvDialogTitle).text)
        assertEquals("暂不需要", vote.findViewById<Button>(R.id.btnLeft).text)
        val yes = vote.findViewById<Button>(R.id.btnRight)
        assertEquals("需要", yes.text)

        val before = tally("需要")
        yes.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("已投票: 需要", ShadowToast.getTextOfLatestToast())
        assertFalse(vote.isShowing)
        waitFor { tally("需要") == before + 1 }

        // a vote already cast is not offered again
        val again = AnnouncementManager.parseAnnouncement(JSONObject("""{"id":"vote-2024-01","type":"vote","options":["暂不需要","需要"]}"""))!!
        AnnouncementDialog.showAnnouncement(activity, again)
        assertSame(vote, ShadowDialog.getLatestDialog())
    }

    @Test
    fun aScreenRotatedBeforeTheCheckLeavesTheUpdateToTheNewOne() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.recreate()
        // only the new screen asks and shows the update; the one rotated away shows nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun aNoticeIsShownUntilConfirmedOnly() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val notice = AnnouncementManager.parseAnnouncement(JSONObject("""{"id":"n1","title":"维护通知","content":"今晚维护"}"""))!!

        AnnouncementDialog.showAnnouncement(activity, notice)
        val first = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, first.findViewById<View>(R.id.llButtons).visibility)
        // closed with back: not marked, so it comes again
        first.cancel()
        AnnouncementDialog.showAnnouncement(activity, notice)
        val second = ShadowDialog.getLatestDialog()
        assertTrue(second !== first && second.isShowing)
        second.findViewById<Button>(R.id.btnSingle).performClick()
        assertFalse(second.isShowing)

        AnnouncementDialog.showAnnouncement(activity, notice)
        assertSame(second, ShadowDialog.getLatestDialog())
    }

    @Test
    fun backTwiceWithinTwoSecondsClosesTheApp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onBackPressed()
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // more than 2 s later the press only warns again
        Thread.sleep(2100)
        ShadowToast.reset()
        activity.onBackPressed()
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** Votes "暂不需要" on the stand-in backend and reads from its reply how often [option] was chosen. */
    private fun tally(option: String): Int {
        val reply = postToBackend("https://app.backend.example/vote.php", JSONObject("""{"vote_id":"vote-2024-01","option":"暂不需要"}"""))
        return reply.getJSONObject("data").getJSONObject("results").optInt(option, 0)
    }
}
