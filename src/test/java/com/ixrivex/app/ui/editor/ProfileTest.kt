/*
 * Tests of the profile screens against the stand-in backend (stubs/): J12 ProfileActivity (user
 * card, the user's projects from get_projects.php {type: "my"} or samples when that fails, edit
 * menu, back arrow) and J13 EditProfileActivity (a row's sheet sends update_profile.php and the
 * reply refreshes the session and the row; the email needs the code mailed to the current
 * address, the password the old one).
 */
package com.ixrivex.app.ui.editor

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.ixrivex.app.Backend
import com.ixrivex.app.R
import com.ixrivex.app.network.ApiClient
import com.ixrivex.app.utils.UserSession
import com.ixrivex.app.uploadProject
import com.ixrivex.app.waitFor

import java.util.concurrent.FutureTask
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Each test registers a new user whose name ends in System.nanoTime(), so names differ between
 * tests and across runs against the same server. The helpers at the bottom share one pattern:
 * network calls go through offMain, and list rows are laid out before they are read.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * Runs before each test, so every test talks to a started Backend; the email tests also read
     * its mailedCode.
     */
    @Before
    fun startBackend() = Backend.start()

    @Test
    fun profileShowsTheUserCardAndMyUploadedProjectsThenEditsOrGoesBack() {
        val name = "profile" + System.nanoTime()
        // An empty email makes loginNewUser register without asking for a captcha.
        val id = loginNewUser(name, "")
        // With exactly one upload for this user, the count settles at "1". waitFor polls because
        // the list is filled after setup() returns.
        uploadProject(id, "贪吃蛇", "Python")
        val activity = start(ProfileActivity::class.java)
        waitFor { text(activity, R.id.tvProjectCount) == "1" }
        assertEquals(name, text(activity, R.id.tvNickname))
        assertEquals("ID: $id", text(activity, R.id.tvUserId))
        // The session map built in loginNewUser carries no bio, so this is the text the card shows
        // when a user has none.
        assertEquals("这个人很懒，什么都没写~", text(activity, R.id.tvBio))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvEmpty).visibility)
        val card = row(activity.findViewById(R.id.rvMyProjects), 0)
        assertEquals("贪吃蛇", card.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals("👤 $name", card.findViewById<TextView>(R.id.tvAuthor).text.toString())
        assertEquals("Python", card.findViewById<TextView>(R.id.tvLanguage).text.toString())
        // The test asserts only a toast naming the project for a click on a card; no started
        // activity is checked.
        card.performClick()
        assertEquals("查看项目: 贪吃蛇", ShadowToast.getTextOfLatestToast())

        // clickMenuItem fires the edit item as if the user picked it, and the next started
        // activity must target EditProfileActivity.
        shadowOf(activity).clickMenuItem(R.id.action_edit)
        assertEquals(EditProfileActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        clickBackArrow(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun profileShowsTheEmptyTextWithoutProjectsAndAsksForALoginWithoutAUser() {
        loginNewUser("noproj" + System.nanoTime(), "")
        val empty = start(ProfileActivity::class.java)
        waitFor { text(empty, R.id.tvEmpty) == "暂无项目\n点击右上角上传你的项目" }
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.tvEmpty).visibility)
        assertEquals("0", text(empty, R.id.tvProjectCount))

        // After logout the screen still opens. It toasts a login prompt and falls back to the
        // default nickname and the id -1 shown below.
        UserSession.logout()
        val guest = start(ProfileActivity::class.java)
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        assertEquals("用户", text(guest, R.id.tvNickname))
        assertEquals("ID: -1", text(guest, R.id.tvUserId))
    }

    @Test
    fun profileShowsSampleProjectsWhenItsRequestFails() {
        loginNewUser("offline" + System.nanoTime(), "")
        // The default factory is saved so the finally block can put it back. Without that, every
        // later HTTPS request in this JVM, in this test and the ones after it, would fail the same
        // way.
        val trusted = HttpsURLConnection.getDefaultSSLSocketFactory()
        // a trust store that trusts no one makes every request to the server fail
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf(), null) }.socketFactory)
        val activity = try {
            // Waiting for the failure toast (matched by its prefix) keeps the factory swapped
            // until the request has actually failed.
            start(ProfileActivity::class.java).also { waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("加载失败: ") == true } }
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted)
        }
        // On failure the screen shows eight sample projects instead, and the first one's name ends
        // in " 1".
        assertEquals("8", text(activity, R.id.tvProjectCount))
        assertTrue(row(activity.findViewById(R.id.rvMyProjects), 0).findViewById<TextView>(R.id.tvName).text.endsWith(" 1"))
    }

    @Test
    fun editsTheUsernameAndTheGenderThroughTheServer() {
        val name = "edit" + System.nanoTime()
        loginNewUser(name, "")
        val activity = start(EditProfileActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.rvEditItems)
        // Opens the sheet of row 0 (the username), types into its first text field and confirms.
        fun rename(newName: String) {
            row(list, 0).performClick()
            val sheet = ShadowDialog.getLatestDialog()
            inputs(sheet)[0].setText(newName)
            sheet.findViewById<Button>(R.id.btnConfirm).performClick()
        }
        // An empty name is refused on the device. The toast is already there right after the
        // click, with no waitFor.
        rename("")
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast())
        rename("$name-2")
        // The update reply arrives asynchronously, so the test polls the session. Then it checks
        // both the toast and the refreshed row value.
        waitFor { UserSession.getUsername() == "$name-2" }
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
        assertEquals("$name-2", value(list, 0))

        // Row 2 is the gender. The session map from loginNewUser has no gender, so it starts at
        // the hidden value.
        assertEquals("隐藏", value(list, 2))
        row(list, 2).performClick()
        val picker = ShadowDialog.getLatestDialog()
        // The picker lists its choices as TextViews in the same container the sheets use for
        // inputs. Picking one sends the update and then dismisses the dialog.
        val options = picker.findViewById<LinearLayout>(R.id.llInputContainer)
        (0 until options.childCount).map { options.getChildAt(it) as TextView }.single { it.text == "女" }.performClick()
        waitFor { !picker.isShowing }
        // The session keeps the server's value "female" while the row shows the display label.
        assertEquals("female", UserSession.getGender())
        assertEquals("女", value(list, 2))
        clickBackArrow(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun changesTheEmailOnlyWithTheCodeMailedToTheCurrentOne() {
        val name = "email" + System.nanoTime()
        // The email is registered with a mailed code, so this user has a current address that can
        // receive a new code.
        loginNewUser(name, "$name@mail.example")
        val list = start(EditProfileActivity::class.java).findViewById<RecyclerView>(R.id.rvEditItems)
        // Row 3 is the email. Its sheet's text fields come in order: code, then the new address.
        row(list, 3).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val (code, newEmail) = inputs(sheet)
        val confirm = sheet.findViewById<Button>(R.id.btnConfirm)
        newEmail.setText("$name@new.example")
        // A code that was never mailed is refused by the server. The sheet stays open for another
        // try.
        code.setText("000000")
        confirm.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "请求失败: 验证码错误或已过期" }
        assertTrue(sheet.isShowing)

        // The send-code control is the container's third child, a TextView. inputs skips it
        // because it is not an EditText.
        val send = sheet.findViewById<LinearLayout>(R.id.llInputContainer).getChildAt(2) as TextView
        send.performClick()
        // The test treats the control becoming enabled again as the end of the send request, after
        // which mailedCode has the code.
        waitFor { send.isEnabled }
        // The code is read from the current address, not the new one. That is the point of this
        // test.
        code.setText(Backend.mailedCode("$name@mail.example"))
        confirm.performClick()
        waitFor { !sheet.isShowing }
        assertEquals("$name@new.example", UserSession.getEmail())
        assertEquals("$name@new.example", value(list, 3))
    }

    @Test
    fun changesThePasswordOnlyWithTheOldOne() {
        val name = "pw" + System.nanoTime()
        loginNewUser(name, "")
        val list = start(EditProfileActivity::class.java).findViewById<RecyclerView>(R.id.rvEditItems)
        // Row 4 is the password. Its three fields are the old password, the new one, and the
        // repeat.
        row(list, 4).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val (old, new, again) = inputs(sheet)
        val confirm = sheet.findViewById<Button>(R.id.btnConfirm)
        // The old password is wrong here, yet the local length check fires first: "12345" has 5
        // characters, under the minimum of 6.
        old.setText("wrong11")
        new.setText("12345")
        confirm.performClick()
        assertEquals("新密码至少6位", ShadowToast.getTextOfLatestToast())
        new.setText("newpass1")
        // The mismatch check is also made on the device before any request.
        again.setText("newpass2")
        confirm.performClick()
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast())
        again.setText("newpass1")
        confirm.performClick()
        // Only when both local checks pass does the server see the request. It rejects the wrong
        // old password and the sheet stays open.
        waitFor { ShadowToast.getTextOfLatestToast() == "请求失败: 原密码错误" }
        assertTrue(sheet.isShowing)

        // "secret1" is the password loginNewUser registered every user with.
        old.setText("secret1")
        confirm.performClick()
        waitFor { !sheet.isShowing }
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
        // Logging in with the new password through ApiClient shows that the server, not just the
        // session, now holds it.
        assertTrue(offMain { ApiClient.login(name, "newpass1") }.success)
    }

    /**
     * setup() drives the activity through create, start and resume, so views and menus exist when
     * this returns.
     */
    private fun <T : Activity> start(type: Class<T>): T =
        Robolectric.buildActivity(type, Intent(RuntimeEnvironment.getApplication(), type)).setup().get()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Lays the list out and returns the item view at the position. */
    private fun row(list: RecyclerView, position: Int): View {
        // A fixed 1080x1920 pixel measure and layout pass makes the RecyclerView bind its holders.
        // Without it, findViewHolderForAdapterPosition returns null and the !! below throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun value(list: RecyclerView, position: Int) = row(list, position).findViewById<TextView>(R.id.tvValue).text.toString()

    /** The text fields of a bottom sheet, in order. */
    private fun inputs(sheet: Dialog): List<EditText> {
        val container = sheet.findViewById<LinearLayout>(R.id.llInputContainer)
        // Only EditText children are kept, in container order, which is why the tests can
        // destructure them as (code, newEmail) or (old, new, again).
        return (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<EditText>()
    }

    private fun clickBackArrow(activity: Activity) {
        // The navigation arrow is taken to be the toolbar's only ImageButton child. single()
        // throws if there is none or more than one.
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
    }

    /**
     * Runs the block on a new thread and blocks the caller on get(), so network calls stay off the
     * test's main thread. A failure inside comes back wrapped in ExecutionException.
     */
    private fun <T> offMain(block: () -> T): T = FutureTask { block() }.also { Thread(it).start() }.get()

    /** Registers a user (with a verified email unless it is empty) through ApiClient, signs it in; its id. */
    private fun loginNewUser(name: String, email: String): Int {
        // Both calls share one thread so the captcha is sent before register reads the mailed code
        // back.
        val reply = offMain {
            if (email.isNotEmpty()) ApiClient.sendCaptcha(email)
            ApiClient.register(name, "secret1", email, if (email.isEmpty()) "" else Backend.mailedCode(email))
        }
        // On failure the server's message becomes the assertion message.
        assertTrue(reply.message, reply.success)
        // The session is initialized with the application before login stores the map whose keys
        // the screens read.
        UserSession.init(RuntimeEnvironment.getApplication())
        UserSession.login(mapOf("user_id" to reply.userId, "username" to name, "nickname" to name, "email" to email))
        // success was asserted above, so a user id is expected in the reply here.
        return reply.userId!!
    }
}
