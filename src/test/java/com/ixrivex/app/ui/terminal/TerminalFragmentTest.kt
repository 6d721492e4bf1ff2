/*
 * Test of the terminal tab (TerminalFragment, MainActivity's third page): a typed command runs and
 * its output shows.
 */
package com.ixrivex.app.ui.terminal

import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.ixrivex.app.MainActivity
import com.ixrivex.app.R
import com.ixrivex.app.waitFor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TerminalFragmentTest {

    @Test
    fun aTypedCommandShowsItsOutputAndErrors() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Clicking tabMessage opens the terminal page, which is then looked up under tag "f2".
        activity.binding.tabMessage.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.supportFragmentManager.findFragmentByTag("f2")!!.requireView()
        val input = view.findViewById<EditText>(R.id.commandInput)
        val output = view.findViewById<TextView>(R.id.terminalOutput)

        input.setText("pwd; echo oops >&2")
        // The send action submits the command as the keyboard's send key would. The field is
        // expected to be cleared at once, before any output arrives.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertEquals("", input.text.toString())
        // The output appears after the send returns, so the test waits until the text ends with
        // "oops" and a newline. That stderr line is the last thing the command prints. The full
        // text is the echoed "$ " command, then pwd's path, then oops.
        waitFor { output.text.endsWith("oops\n") }
        // runs in the app's files folder; stderr shows with stdout
        assertEquals("$ pwd; echo oops >&2\n${activity.filesDir.canonicalPath}\noops\n", output.text.toString())
    }
}
