/*
 * Test of the editor settings (SettingsActivity): a font size and theme set there reach the
 * EditorView when EditorActivity opens a project.
 */
package com.ixrivex.app.ui.settings

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.util.TypedValue
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import com.ixrivex.app.R
import com.ixrivex.app.ui.editor.EditorActivity
import com.ixrivex.app.ui.editor.EditorView

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * Project files go under this application's filesDir, the same one the editor reads from.
     */
    private val context = RuntimeEnvironment.getApplication()

    /** Opens the project the way EditorFragment does and returns the code field of its EditorView. */
    private fun openEditor(): EditText {
        // A second call reuses this folder: mkdirs leaves an existing folder as it is, and
        // writeText overwrites main.py.
        val project = File(context.filesDir, "灵码项目/设置测试").apply { mkdirs() }
        File(project, "main.py").writeText("print(1)\n")
        val intent = Intent(context, EditorActivity::class.java).putExtra("project_path", project.absolutePath)
        // Each call builds a new EditorActivity, so the second call applies whatever settings were
        // stored after the first call.
        val editor = Robolectric.buildActivity(EditorActivity::class.java, intent).setup().get()
        return editor.findViewById<EditorView>(R.id.editorView).getEditText()
    }

    /**
     * Converts sp to pixels with the app's display metrics, the unit that textSize reports.
     * Comparing against sp(n) keeps the test independent of density and font scale.
     */
    private fun sp(size: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.resources.displayMetrics)

    @Test
    fun fontSizeAndThemeSetHereReachTheEditor() {
        // before any setting: 14sp, dark
        var code = openEditor()
        // The 0.01 tolerance absorbs float rounding in the sp-to-pixel conversion.
        assertEquals(sp(14f), code.textSize, 0.01f)
        assertEquals(Color.parseColor("#D4D4D4"), code.currentTextColor)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent(context, SettingsActivity::class.java)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("14sp", settings.findViewById<TextView>(R.id.tvFontSize).text)
        // The label shows 20sp at once, without idling, so it is updated during the progress
        // change itself. The label is not the raw progress: progress 10 shows 20sp.
        settings.findViewById<SeekBar>(R.id.seekFontSize).progress = 10
        assertEquals("20sp", settings.findViewById<TextView>(R.id.tvFontSize).text)
        val theme = settings.findViewById<Spinner>(R.id.spinnerTheme)
        // The default dark theme corresponds to spinner position 1. Position 0 is later expected
        // to give black code text.
        assertEquals(1, theme.selectedItemPosition)
        theme.setSelection(0)
        // Idling runs the work queued by setSelection, which stores the theme. Without it, the
        // editor opened next could still show the dark theme.
        shadowOf(Looper.getMainLooper()).idle()

        code = openEditor()
        assertEquals(sp(20f), code.textSize, 0.01f)
        assertEquals(Color.BLACK, code.currentTextColor)

        // reopened, the settings screen shows what was set
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // A fresh SettingsActivity, built without idling, reads the stored 20sp and position 0
        // back during setup.
        assertEquals("20sp", again.findViewById<TextView>(R.id.tvFontSize).text)
        assertEquals(0, again.findViewById<Spinner>(R.id.spinnerTheme).selectedItemPosition)
    }
}
