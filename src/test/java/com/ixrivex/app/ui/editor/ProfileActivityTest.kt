/*
 * Tests of J12, the profile screen (ProfileActivity): the user card, the user's projects from
 * get_projects.php {type: "my"} on the stand-in backend, the edit menu and the back arrow; then
 * what it shows for a user without projects and without a login.
 */
package com.ixrivex.app.ui.editor

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.ixrivex.app.Backend
import com.ixrivex.app.R
import com.ixrivex.app.network.ApiClient
import com.ixrivex.app.utils.UserSession
import com.ixrivex.app.waitFor

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.FutureTask
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {

    @Before
    fun startBackend() = Backend.start()

    @Test
    fun showsTheUserCardAndMyUploadedProjectsThenEditsOrGoesBack() {
        val name = "profile" + System.nanoTime()
        val id = loginNewUser(name)
        upload(id, "贪吃蛇", "Python")
        val activity = start()
        val count = activity.findViewById<TextView>(R.id.tvProjectCount)
        waitFor { count.text.toString() == "1" }
        assertEquals(name, activity.findViewById<TextView>(R.id.tvNickname).text.toString())
        assertEquals("ID: $id", activity.findViewById<TextView>(R.id.tvUserId).text.toString())
        assertEquals("这个人很懒，什么都没写~", activity.findViewById<TextView>(R.id.tvBio).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvEmpty).visibility)
        val card = firstCard(activity.findViewById(R.id.rvMyProjects))
        assertEquals("贪吃蛇", card.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals("👤 $name", card.findViewById<TextView>(R.id.tvAuthor).text.toString())
        assertEquals("Python", card.findViewById<TextView>(R.id.tvLanguage).text.toString())
        card.performClick()
        assertEquals("查看项目: 贪吃蛇", ShadowToast.getTextOfLatestToast())

        shadowOf(activity).clickMenuItem(R.id.action_edit)
        assertEquals(EditProfileActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun showsTheEmptyTextWithoutProjectsAndAsksForALoginWithoutAUser() {
        loginNewUser("noproj" + System.nanoTime())
        val empty = start()
        val tvEmpty = empty.findViewById<TextView>(R.id.tvEmpty)
        waitFor { tvEmpty.text.toString() == "暂无项目\n点击右上角上传你的项目" }
        assertEquals(View.VISIBLE, tvEmpty.visibility)
        assertEquals("0", empty.findViewById<TextView>(R.id.tvProjectCount).text.toString())

        UserSession.logout()
        val guest = start()
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        assertEquals("用户", guest.findViewById<TextView>(R.id.tvNickname).text.toString())
        assertEquals("ID: -1", guest.findViewById<TextView>(R.id.tvUserId).text.toString())
    }

    private fun start(): ProfileActivity {
        val app = RuntimeEnvironment.getApplication()
        return Robolectric.buildActivity(ProfileActivity::class.java, Intent(app, ProfileActivity::class.java)).setup().get()
    }

    /** Lays the grid out and returns its first card. */
    private fun firstCard(grid: RecyclerView): View {
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 1920)
        return grid.findViewHolderForAdapterPosition(0)!!.itemView
    }

    /** Registers a user through the app's ApiClient (off the main thread) and signs it in; returns its id. */
    private fun loginNewUser(name: String): Int {
        val reply = FutureTask { ApiClient.register(name, "secret1") }.also { Thread(it).start() }.get()
        assertTrue(reply.message, reply.success)
        UserSession.init(RuntimeEnvironment.getApplication())
        UserSession.login(mapOf("user_id" to reply.userId, "username" to name, "nickname" to name))
        return reply.userId!!
    }

    /** Uploads a one-file project for the user the way UploadProjectActivity does (upload_project.php). */
    private fun upload(userId: Int, name: String, language: String) {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { it.putNextEntry(ZipEntry("main.py")); it.write("print('hi')\n".toByteArray()) }
        val body = JSONObject().put("user_id", userId).put("name", name).put("description", "")
            .put("language", language).put("tags", "").put("file", Base64.getEncoder().encodeToString(zip.toByteArray()))
        val reply = FutureTask {
            val connection = URL("https://upload.example/upload_project.php").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            JSONObject(connection.inputStream.bufferedReader().readText())
        }.also { Thread(it).start() }.get()
        assertTrue(reply.toString(), reply.getBoolean("success"))
    }
}
