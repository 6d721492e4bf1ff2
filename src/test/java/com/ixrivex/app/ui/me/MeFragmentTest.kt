/*
 * Tests of the "me" tab (MeFragment, MainActivity's fourth page): the user card by login state and
 * where the card and the menu rows lead.
 */
package com.ixrivex.app.ui.me

import android.os.Looper
import android.view.View
import android.widget.TextView

import com.ixrivex.app.MainActivity
import com.ixrivex.app.R
import com.ixrivex.app.ui.about.AboutActivity
import com.ixrivex.app.ui.auth.LoginActivity
import com.ixrivex.app.ui.editor.EditProfileActivity
import com.ixrivex.app.ui.editor.ProfileActivity
import com.ixrivex.app.ui.settings.SettingsActivity
import com.ixrivex.app.utils.UserSession

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeFragmentTest {

    /**
     * JUnit 4 makes a new test instance per test method, so each test drives its own MainActivity.
     * Both helpers share this controller: openMeTab creates the activity, and target reads started
     * intents from the same activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    /** Opens the "me" tab as a user does and returns its view. */
    private fun openMeTab(): View {
        val activity = controller.setup().get()
        activity.binding.tabProfile.performClick()
        // Running the main looper's queued work lets the tab click take effect before the fragment
        // is looked up. Without it, the lookup below can find no fragment.
        shadowOf(Looper.getMainLooper()).idle()
        // The !! makes the test fail at once if no fragment is registered under "f3".
        return activity.supportFragmentManager.findFragmentByTag("f3")!!.requireView()
    }

    /** Clicks the view and returns the class of the activity it started. */
    private fun target(view: View, id: Int): String {
        view.findViewById<View>(id).performClick()
        // Robolectric's nextStartedActivity takes the oldest intent that has not yet been read off
        // the queue, or null if there is none. Each target call therefore reads the intent its own
        // click started. The component!! expects an explicit intent naming a class.
        return shadowOf(controller.get()).nextStartedActivity.component!!.className
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun loggedOutTheCardAndMyProjectsLeadToLogin() {
        val me = openMeTab()
        assertEquals("点击登录", text(me, R.id.tvNickname))
        assertEquals("ID: --", text(me, R.id.tvUserId))
        assertEquals("版本 1.0.0", text(me, R.id.tvVersion))
        assertEquals(LoginActivity::class.java.name, target(me, R.id.cardUserInfo))
        assertEquals(LoginActivity::class.java.name, target(me, R.id.itemMyProjects))
        assertEquals(SettingsActivity::class.java.name, target(me, R.id.itemSettings))
        assertEquals(AboutActivity::class.java.name, target(me, R.id.itemAbout))

        // a login made in the started screen shows on return
        UserSession.login(mapOf("user_id" to 7, "username" to "amy", "nickname" to ""))
        // The login happens with no click on the tab. The pause and resume alone must bring the
        // card up to date, because the assertions below read the same view from before the login.
        controller.pause().resume()
        // With an empty nickname the card falls back to the username, so "" gives "amy".
        assertEquals("amy", text(me, R.id.tvNickname))
        assertEquals("ID: 7", text(me, R.id.tvUserId))
        // The login map has no "bio" key, so the card shows its default bio text.
        assertEquals("这个人很懒，什么都没写~", text(me, R.id.tvBio))
    }

    @Test
    fun loggedInTheCardLeadsToEditProfileAndMyProjectsToProfile() {
        // The session is set up and the user logged in before the tab opens, so the card's first
        // display already shows the logged-in user.
        UserSession.init(controller.get())
        UserSession.login(mapOf("user_id" to 3, "username" to "bob", "nickname" to "小波", "bio" to "写代码"))
        val me = openMeTab()
        assertEquals("小波", text(me, R.id.tvNickname))
        assertEquals("ID: 3", text(me, R.id.tvUserId))
        assertEquals("写代码", text(me, R.id.tvBio))
        assertEquals(EditProfileActivity::class.java.name, target(me, R.id.cardUserInfo))
        // When logged in, "my projects" leads to ProfileActivity rather than to login.
        assertEquals(ProfileActivity::class.java.name, target(me, R.id.itemMyProjects))
    }
}
