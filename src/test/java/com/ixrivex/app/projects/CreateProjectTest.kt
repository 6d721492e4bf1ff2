/*
 * Tests of CreateProjectActivity, opened from the Projects tab's create button: the checks on the
 * form, the .project_info it writes, the starter files per language and the CREATE history entry.
 */
package com.ixrivex.app.projects

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import com.ixrivex.app.MainActivity
import com.ixrivex.app.R
import com.ixrivex.app.ui.files.ProjectHistoryManager
import com.ixrivex.app.ui.project.CreateProjectActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowListPopupWindow
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CreateProjectTest {

    private fun openFromProjectsTab(): Intent {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        main.supportFragmentManager.findFragmentByTag("f0")!!.requireView()
            .findViewById<View>(R.id.btnMenu).performClick()
        return shadowOf(main).nextStartedActivity
    }

    private fun form(intent: Intent, name: String, pkg: String, language: String): CreateProjectActivity {
        val activity = Robolectric.buildActivity(CreateProjectActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.etProjectName).setText(name)
        activity.findViewById<EditText>(R.id.etPackageName).setText(pkg)
        activity.findViewById<EditText>(R.id.etLanguage).setText(language)
        return activity
    }

    private fun create(activity: CreateProjectActivity): CreateProjectActivity {
        activity.findViewById<Button>(R.id.btnCreate).performClick()
        return activity
    }

    private fun root(activity: CreateProjectActivity) = File(activity.filesDir, "灵码项目")

    @Test
    fun createWritesInfoAndTemplateAndRecordsHistory() {
        val intent = openFromProjectsTab()
        assertEquals(CreateProjectActivity::class.java.name, intent.component!!.className)
        val activity = form(intent, "Hello World", "com.example.hello", "")
        val language = activity.findViewById<AutoCompleteTextView>(R.id.etLanguage)
        language.performClick()
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(2)
        assertEquals("Kotlin", language.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.jdkLayout).visibility)
        activity.findViewById<EditText>(R.id.etAuthor).setText("张三")
        activity.findViewById<EditText>(R.id.etDescription).setText("第一个项目")
        create(activity)

        assertTrue(activity.isFinishing)
        assertEquals("项目 'Hello World' 创建成功！", ShadowToast.getTextOfLatestToast())
        val folder = File(root(activity), "Hello World")
        assertEquals("项目名称: Hello World\n包名: com.example.hello\n语言: Kotlin\n作者: 张三\n描述: 第一个项目",
            File(folder, ".project_info").readText())
        val main = File(folder, "src/main/kotlin/com/example/hello/Main.kt").readText()
        assertTrue(main, main.startsWith("package com.example.hello\n") && main.contains("Hello from Hello World!"))
        val history = ProjectHistoryManager(activity).loadHistory().single()
        assertEquals(ProjectHistoryManager.ActionType.CREATE, history.action)
        assertEquals(folder.absolutePath, history.filePath)
    }

    @Test
    fun eachLanguageGetsItsOwnStarterFiles() {
        val intent = openFromProjectsTab()
        val expected = mapOf(
            "HTML" to listOf("index.html", "style.css", "script.js"),
            "Java" to listOf("src/main/java/com/demo/Main.java"),
            "Python" to listOf("main.py", "my_app/hello.py", "my_app/__init__.py"),
            "C++" to listOf("src/main.cpp", "CMakeLists.txt", "include"),
            "JavaScript" to listOf("package.json", "index.js"),
            "Go" to listOf("go.mod", "cmd/myapp/main.go"),
            "Rust" to listOf("Cargo.toml", "src/main.rs")
        )
        for ((language, files) in expected) {
            val activity = create(form(intent, "My App", "com.demo", language))
            val folder = File(root(activity), "My App")
            for (file in files + "README.md") assertTrue("$language: $file", File(folder, file).exists())
            folder.deleteRecursively()
        }
    }

    @Test
    fun createRefusesBadInputAndAnExistingProject() {
        val intent = openFromProjectsTab()
        val checks = listOf(
            Triple(arrayOf(" ", "com.demo", "Go"), R.id.etProjectName, "请输入项目名称"),
            Triple(arrayOf("A", "", "Go"), R.id.etPackageName, "请输入包名"),
            Triple(arrayOf("A", "com..demo", "Go"), R.id.etPackageName, "包名格式不正确"),
            Triple(arrayOf("A", "Com.demo", "Go"), R.id.etPackageName, "包名格式不正确"),
            Triple(arrayOf("A", "com.1demo", "Go"), R.id.etPackageName, "包名格式不正确"),
            Triple(arrayOf("A", "com.demo", ""), R.id.etLanguage, "请选择语言")
        )
        for ((values, field, error) in checks) {
            val activity = create(form(intent, values[0], values[1], values[2]))
            assertEquals(error, activity.findViewById<EditText>(field).error?.toString())
            assertFalse(activity.isFinishing)
            assertFalse(File(root(activity), "A").exists())
        }

        val existing = File(root(form(intent, "", "", "")), "示例项目")
        val before = File(existing, ".project_info").readText()
        val activity = create(form(intent, "示例项目", "com.demo", "Go"))
        assertEquals("项目已存在", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertEquals(before, File(existing, ".project_info").readText())
        assertFalse(File(existing, "go.mod").exists())
    }
}
