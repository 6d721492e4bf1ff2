/*
 * Shows and edits a project's settings, which are stored as labelled lines in a `.project_info`
 * file inside the project folder, then writes them back and renames the folder if the name
 * changed. The folder path comes from the intent extra "project_path". `initViews` must run first
 * because it sets `projectFolder`, which both `loadConfig` and `saveConfig` read. `loadConfig`
 * fills `currentPackage` and `currentLanguage`, and `saveConfig` writes those same values back. On
 * a successful write the activity sets RESULT_OK and closes.
 */
package com.ixrivex.app.ui.editor

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.ixrivex.app.R
import com.ixrivex.app.ui.files.ProjectHistoryManager
import java.io.File

class ProjectConfigActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var etConfigName: EditText
    private lateinit var etConfigPackage: EditText
    private lateinit var etConfigLanguage: EditText
    private lateinit var etConfigAuthor: EditText
    private lateinit var etConfigDescription: EditText
    private lateinit var btnSave: Button

    private lateinit var projectFolder: File
    private var currentPackage: String = ""
    private var currentLanguage: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = 0xFF1A1A1A.toInt()
        setContentView(R.layout.activity_project_config)

        // initViews has already called finish() when the folder is missing, so setup stops here
        // and no listeners are attached.
        if (!initViews()) return
        loadConfig()

        toolbar.setNavigationOnClickListener { finish() }
        btnSave.setOnClickListener { saveConfig() }
    }

    // Returns false when the project folder is missing and the activity is closing
    private fun initViews(): Boolean {
        toolbar = findViewById(R.id.toolbar)
        etConfigName = findViewById(R.id.etConfigName)
        etConfigPackage = findViewById(R.id.etConfigPackage)
        etConfigLanguage = findViewById(R.id.etConfigLanguage)
        etConfigAuthor = findViewById(R.id.etConfigAuthor)
        etConfigDescription = findViewById(R.id.etConfigDescription)
        btnSave = findViewById(R.id.btnSave)

        // A missing extra becomes an empty path, which is then checked with exists() below.
        val projectPath = intent.getStringExtra("project_path") ?: ""
        projectFolder = File(projectPath)

        if (!projectFolder.exists()) {
            Toast.makeText(this, "项目不存在", Toast.LENGTH_SHORT).show()
            finish()
            return false
        }

        toolbar.title = "修改配置 - ${projectFolder.name}"
        return true
    }

    private fun loadConfig() {
        // These defaults stay in place when the file is absent or reading it throws: the folder
        // name for the project name and empty text for the rest.
        var projectName = projectFolder.name
        var author = ""
        var description = ""

        val configFile = File(projectFolder, ".project_info")
        if (configFile.exists()) {
            try {
                val content = configFile.readText()
                
                // `.` does not match a newline, so each pattern takes the rest of the first line
                // after its label. For example, "语言: Kotlin  " gives "Kotlin". A missing label
                // falls back to the default.
                projectName = Regex("项目名称: (.+)").find(content)?.groupValues?.get(1)?.trim() ?: projectFolder.name
                currentPackage = Regex("包名: (.+)").find(content)?.groupValues?.get(1)?.trim() ?: ""
                currentLanguage = Regex("语言: (.+)").find(content)?.groupValues?.get(1)?.trim() ?: ""
                author = Regex("作者: (.+)").find(content)?.groupValues?.get(1)?.trim() ?: ""
                description = Regex("描述: (.+)").find(content)?.groupValues?.get(1)?.trim() ?: ""
            } catch (e: Exception) {
                // 保持默认值
            }
        }

        etConfigName.setText(projectName)
        // These two fields only display values; saveConfig writes the loaded currentPackage and
        // currentLanguage, not the field text.
        etConfigPackage.setText(currentPackage)
        etConfigLanguage.setText(currentLanguage)
        etConfigAuthor.setText(author)
        etConfigDescription.setText(description)
    }

    private fun saveConfig() {
        val projectName = etConfigName.text.toString().trim()
        val author = etConfigAuthor.text.toString().trim()
        val description = etConfigDescription.text.toString().trim()

        // An empty name marks the field with an error and writes nothing, so the activity stays
        // open.
        if (projectName.isEmpty()) {
            etConfigName.error = "项目名称不能为空"
            return
        }

        val configFile = File(projectFolder, ".project_info")
        // trimIndent removes the shared indentation and the blank first and last lines, so each
        // line starts with the label that loadConfig's patterns look for.
        val configContent = """
            项目名称: $projectName
            包名: $currentPackage
            语言: $currentLanguage
            作者: $author
            描述: $description
        """.trimIndent()

        try {
            configFile.writeText(configContent)
            
            // The config is written inside the old folder first, so the rename carries it along.
            // The new folder sits in the same parent, for example /p/Old with the name "New"
            // becomes /p/New.
            if (projectName != projectFolder.name) {
                val newFolder = File(projectFolder.parent, projectName)
                // renameTo reports failure by returning false, not by throwing. On failure the
                // updated config stays in the old folder and control falls through to RESULT_OK
                // below.
                if (projectFolder.renameTo(newFolder)) {
                    ProjectHistoryManager(this).addHistory(ProjectHistoryManager.ActionType.RENAME, projectFolder.absolutePath, "→ $projectName")
                    Toast.makeText(this, "配置已更新，项目已重命名", Toast.LENGTH_LONG).show()
                    setResult(Activity.RESULT_OK)
                    finish()
                    return
                } else {
                    Toast.makeText(this, "配置已更新，但重命名失败", Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(this, "配置已更新", Toast.LENGTH_SHORT).show()
            }
            
            // This is reached after a plain update and after a failed rename.
            setResult(Activity.RESULT_OK)
            finish()
        } catch (e: Exception) {
            // When the write throws, no result is set and the activity stays open for another try.
            Toast.makeText(this, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
