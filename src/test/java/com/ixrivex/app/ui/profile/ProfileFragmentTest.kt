package com.ixrivex.app.ui.profile

import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.ixrivex.app.R
import com.ixrivex.app.ui.editor.ProfileActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {

    /** J12: the fragment opens ProfileActivity and counts the projects, naming the first author. */
    @Test
    fun opensProfileAndShowsProjectCountAndAuthor() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val root = File(host.filesDir, "灵码项目")
        File(root, "a").mkdirs()
        File(root, "b").mkdirs()
        File(root, "b/.project_info").writeText("项目名称: b\n作者: Lin \n")
        File(root, "note.txt").writeText("not a project")

        host.supportFragmentManager.beginTransaction().add(android.R.id.content, ProfileFragment()).commitNow()

        assertEquals(ProfileActivity::class.java.name, shadowOf(host).nextStartedActivity.component?.className)
        assertTrue(host.isFinishing)
        assertEquals("2", host.findViewById<TextView>(R.id.tvProjectCount).text.toString())
        assertEquals("Lin", host.findViewById<TextView>(R.id.tvUsername).text.toString())
    }
}
