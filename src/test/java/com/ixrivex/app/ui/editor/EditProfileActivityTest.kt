/*
 * Tests of J13, editing the profile (EditProfileActivity): each row's sheet sends
 * update_profile.php to the stand-in backend and the reply refreshes the session and the row; the
 * email needs the code mailed to the current address (forgot_password.php), the password the old
 * one; then the checks made before anything is sent.
 */
package com.ixrivex.app.ui.editor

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
import com.ixrivex.app.waitFor

import java.util.concurrent.FutureTask

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditProfileActivityTest {

    @Before
    fun startBackend() = Backend.start()

    @Test
    fun editsTheBioAndTheGenderThroughTheServer() {
        loginNewUser("edit" + System.nanoTime(), "")
        val list = start()
        assertEquals("隐藏", value(list, 2))
        row(list, 1).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("修改简介", sheet.findViewById<TextView>(R.id.tvDialogTitle).text.toString())
        inputs(sheet)[0].setText("写代码的人")
        sheet.findViewById<Button>(R.id.btnConfirm).performClick()
        waitFor { UserSession.getBio() == "写代码的人" }
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
        assertEquals("写代码的人", value(list, 1))

        row(list, 2).performClick()
        val picker = ShadowDialog.getLatestDialog()
        val options = picker.findViewById<LinearLayout>(R.id.llInputContainer)
        (0 until options.childCount).map { options.getChildAt(it) as TextView }.single { it.text == "女" }.performClick()
        waitFor { !picker.isShowing }
        assertEquals("female", UserSession.getGender())
        assertEquals("女", value(list, 2))

        val activity = list.context as EditProfileActivity
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theUsernameMustBeGivenAndFree() {
        val taken = "taken" + System.nanoTime()
        loginNewUser(taken, "")
        loginNewUser("rename" + System.nanoTime(), "")
        val list = start()
        fun rename(name: String) {
            row(list, 0).performClick()
            val sheet = ShadowDialog.getLatestDialog()
            inputs(sheet)[0].setText(name)
            sheet.findViewById<Button>(R.id.btnConfirm).performClick()
        }
        rename("")
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast())
        rename(taken)
        waitFor { ShadowToast.getTextOfLatestToast() == "请求失败: 用户名已存在" }
        rename("$taken-2")
        waitFor { UserSession.getUsername() == "$taken-2" }
        assertEquals("$taken-2", value(list, 0))
    }

    @Test
    fun changesTheEmailOnlyWithTheCodeMailedToTheCurrentOne() {
        val name = "email" + System.nanoTime()
        loginNewUser(name, "$name@mail.example")
        val list = start()
        row(list, 3).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val (code, newEmail) = inputs(sheet)
        val confirm = sheet.findViewById<Button>(R.id.btnConfirm)
        confirm.performClick()
        assertEquals("请输入新邮箱", ShadowToast.getTextOfLatestToast())
        newEmail.setText("$name@new.example")
        confirm.performClick()
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast())
        code.setText("000000")
        confirm.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "请求失败: 验证码错误或已过期" }
        assertTrue(sheet.isShowing)

        val send = sheet.findViewById<LinearLayout>(R.id.llInputContainer).getChildAt(2) as TextView
        send.performClick()
        assertFalse(send.isEnabled)
        waitFor { send.isEnabled }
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
        val list = start()
        row(list, 4).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val (old, new, again) = inputs(sheet)
        val confirm = sheet.findViewById<Button>(R.id.btnConfirm)
        confirm.performClick()
        assertEquals("请输入原始密码", ShadowToast.getTextOfLatestToast())
        old.setText("wrong11")
        new.setText("12345")
        confirm.performClick()
        assertEquals("新密码至少6位", ShadowToast.getTextOfLatestToast())
        new.setText("newpass1")
        again.setText("newpass2")
        confirm.performClick()
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast())
        again.setText("newpass1")
        confirm.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "请求失败: 原密码错误" }
        assertTrue(sheet.isShowing)

        old.setText("secret1")
        confirm.performClick()
        waitFor { !sheet.isShowing }
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
        assertTrue(offMain { ApiClient.login(name, "newpass1") }.success)
    }

    private fun start(): RecyclerView {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(EditProfileActivity::class.java, Intent(app, EditProfileActivity::class.java)).setup().get()
        return activity.findViewById(R.id.rvEditItems)
    }

    /** Lays the list out and returns the row at the position. */
    private fun row(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun value(list: RecyclerView, position: Int) = row(list, position).findViewById<TextView>(R.id.tvValue).text.toString()

    /** The text fields of a bottom sheet, in order. */
    private fun inputs(sheet: Dialog): List<EditText> {
        val container = sheet.findViewById<LinearLayout>(R.id.llInputContainer)
        return (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<EditText>()
    }

    private fun <T> offMain(block: () -> T): T = FutureTask { block() }.also { Thread(it).start() }.get()

    /** Registers a user (with a verified email unless it is empty) through ApiClient and signs it in. */
    private fun loginNewUser(name: String, email: String) {
        val reply = offMain {
            if (email.isNotEmpty()) ApiClient.sendCaptcha(email)
            ApiClient.register(name, "secret1", email, if (email.isEmpty()) "" else Backend.mailedCode(email))
        }
        assertTrue(reply.message, reply.success)
        UserSession.init(RuntimeEnvironment.getApplication())
        UserSession.login(mapOf("user_id" to reply.userId, "username" to name, "nickname" to name, "email" to email))
    }
}
