/*
 * Lets a signed-in user choose a project and upload it with a name, description, language and
 * tags. The project is either a folder under the app's files directory, packed into a zip in the
 * cache, or an archive from the document picker, copied into the cache. The selection helpers set
 * selectedFile. startUpload then checks the session and the fields and calls uploadProject, which
 * does the network work on a background thread and hands results back to the main thread through
 * Handler posts. Every way an upload ends (success, failure, timeout) resets isUploading, the
 * submit button and the progress layout together. A successful login result calls startUpload
 * again.
 */
package com.ixrivex.app.ui.editor

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.ixrivex.app.R
import com.ixrivex.app.ui.auth.LoginActivity
import com.ixrivex.app.utils.LoadingDialog
import com.ixrivex.app.utils.UserSession
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class UploadProjectActivity : AppCompatActivity() {

    /**
     * Request codes that onActivityResult uses to tell the archive picker's result from the login
     * result; the image picker uses a registered launcher and needs no code.
     */
    companion object {
        private const val REQUEST_SELECT_ZIP = 1001
        private const val REQUEST_LOGIN = 2001
    }

    private lateinit var etProjectName: TextInputEditText
    private lateinit var etDescription: TextInputEditText
    private lateinit var etLanguage: AutoCompleteTextView
    private lateinit var etTags: TextInputEditText
    private lateinit var btnSubmit: MaterialButton
    private lateinit var btnSelectProject: Button
    private lateinit var btnSelectZip: Button
    private lateinit var btnSelectCover: Button
    private lateinit var tvCoverName: TextView
    private lateinit var tvSelectedFile: TextView
    private lateinit var ivCoverPreview: ImageView
    private lateinit var layoutProgress: View
    private lateinit var progressBar: ProgressBar
    private lateinit var tvProgress: TextView
    private lateinit var tvProgressStatus: TextView

    /**
     * Points to the file whose bytes get uploaded: a zip packed into cacheDir, or a cached copy of
     * a picked archive; it stays null until one of those paths succeeds.
     */
    private var selectedFile: File? = null
    private var selectedImageUri: Uri? = null
    /**
     * Set when an upload starts and cleared on every finish path; the submit listener returns
     * early while it is true, so double taps send only one request.
     */
    private var isUploading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_project)

        // The session must be initialised before startUpload asks it for login state or the user
        // id.
        UserSession.init(this)

        // A white status bar with the light flag draws dark icons, so they stay visible on the
        // white background.
        window.statusBarColor = Color.WHITE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        initViews()
        initListeners()
        initLanguageAdapter()
    }

    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The toolbar's back arrow closes the screen the same way the system back action does.
        toolbar.setNavigationOnClickListener { finish() }

        etProjectName = findViewById(R.id.etProjectName)
        etDescription = findViewById(R.id.etDescription)
        etLanguage = findViewById(R.id.etLanguage)
        etTags = findViewById(R.id.etTags)
        btnSubmit = findViewById(R.id.btnSubmit)
        btnSelectProject = findViewById(R.id.btnSelectProject)
        btnSelectZip = findViewById(R.id.btnSelectZip)
        btnSelectCover = findViewById(R.id.btnSelectCover)
        tvCoverName = findViewById(R.id.tvCoverName)
        tvSelectedFile = findViewById(R.id.tvSelectedFile)
        ivCoverPreview = findViewById(R.id.ivCoverPreview)
        layoutProgress = findViewById(R.id.layoutProgress)
        progressBar = findViewById(R.id.progressBar)
        tvProgress = findViewById(R.id.tvProgress)
        tvProgressStatus = findViewById(R.id.tvProgressStatus)
    }

    private fun initListeners() {
        btnSelectProject.setOnClickListener { showProjectSelectionDialog() }
        btnSelectZip.setOnClickListener { selectZipFile() }
        btnSelectCover.setOnClickListener { selectImage() }
        btnSubmit.setOnClickListener {
            if (isUploading) return@setOnClickListener
            startUpload()
        }
    }

    private fun initLanguageAdapter() {
        val languages = arrayOf("Kotlin", "Java", "Python", "JavaScript", "HTML", "CSS", "Go", "Rust", "Swift", "C++", "PHP", "Ruby", "TypeScript")
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, languages)
        etLanguage.setAdapter(adapter)
        // A click on the field opens the full list, so the user can pick a language without
        // typing; typed values outside the list are still accepted.
        etLanguage.threshold = 0
        etLanguage.setOnClickListener {
            etLanguage.showDropDown()
        }
    }

    private fun showProjectSelectionDialog() {
        val projectDir = File(filesDir, "灵码项目")
        // Covers a missing folder and a folder with no entries; when listFiles returns null, the
        // isEmpty check is not true, so the code goes on and the filter below yields an empty
        // list.
        if (!projectDir.exists() || projectDir.listFiles()?.isEmpty() == true) {
            Toast.makeText(this, "没有找到已有项目", Toast.LENGTH_SHORT).show()
            return
        }

        // Plain files at the top level are left out; only subdirectories count as projects.
        val projects = projectDir.listFiles()?.filter { it.isDirectory } ?: emptyList()
        val projectNames = projects.map { it.name }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("选择已有项目")
            .setItems(projectNames) { _, which ->
                val selectedProject = projects[which]
                // The dialog's index maps straight into projects because projectNames was built
                // from that same list in the same order.
                selectProject(selectedProject)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun selectProject(project: File) {
        // selectedFile first points to the directory; it is replaced by the zip only if packing
        // below succeeds, and a packing failure clears it, since a folder cannot be uploaded.
        selectedFile = project
        tvSelectedFile.text = "已选择项目: ${project.name}"
        tvSelectedFile.setTextColor(Color.parseColor("#4CAF50"))

        etProjectName.setText(project.name)

        // Prefill description and language from the project's info file, if present
        val infoFile = File(project, ".project_info")
        if (infoFile.exists()) {
            try {
                val infoContent = infoFile.readText()

                // "(.+)" stops at the line break, so a line "描述: Demo app" gives "Demo app"; only
                // the first match is used, and a missing key leaves that field as it was.
                val descMatch = Regex("描述: (.+)").find(infoContent)
                if (descMatch != null) {
                    etDescription.setText(descMatch.groupValues[1].trim())
                }

                val langMatch = Regex("语言: (.+)").find(infoContent)
                if (langMatch != null) {
                    val lang = langMatch.groupValues[1].trim()
                    etLanguage.setText(lang)
                }
            } catch (e: Exception) {
            }
        }

        // Pack the project directory into a zip in the cache dir for upload
        try {
            // The millisecond suffix gives each packing its own file name, so selecting the same
            // project twice writes to a different zip each time.
            val zipFile = File(cacheDir, "${project.name}_${System.currentTimeMillis()}.zip")
            ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
                project.walkTopDown().forEach { file ->
                    if (file.isFile) {
                        // Strips the project path and its separator, e.g. project /x/Demo and file
                        // /x/Demo/src/a.kt give the entry name "src/a.kt", so the archive holds
                        // paths relative to the project root.
                        val relativePath = file.absolutePath.substring(project.absolutePath.length + 1)
                        zos.putNextEntry(ZipEntry(relativePath))
                        file.inputStream().use { input ->
                            input.copyTo(zos)
                        }
                        zos.closeEntry()
                    }
                }
            }
            // Only after the stream is closed by use is the zip complete, so selectedFile switches
            // to it at this point.
            selectedFile = zipFile
            tvSelectedFile.text = "已选择项目: ${project.name} (已打包)"
        } catch (e: Exception) {
            selectedFile = null
            Toast.makeText(this, "打包失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun selectZipFile() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
                "application/zip",
                "application/x-tar",
                "application/gzip",
                "application/x-gzip"
            ))
        }
        startActivityForResult(intent, REQUEST_SELECT_ZIP)
    }

    /**
     * Registered as a property initialiser, so registration happens while the activity is being
     * constructed, before it starts, which the Activity Result API requires.
     */
    private val imagePickerLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data?.data != null) {
                selectedImageUri = data.data
                tvCoverName.text = "已选择图片"
                tvCoverName.setTextColor(Color.parseColor("#4CAF50"))

                try {
                    // The stream is decoded just to show a preview; any exception is ignored, so a
                    // failed decode still keeps the URI and the "selected" label, but without a
                    // preview.
                    val inputStream: InputStream? = contentResolver.openInputStream(selectedImageUri!!)
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    inputStream?.close()
                    if (bitmap != null) {
                        ivCoverPreview.setImageBitmap(bitmap)
                        ivCoverPreview.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun selectImage() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        imagePickerLauncher.launch(intent)
    }

    /**
     * Reads the provider's DISPLAY_NAME column and falls back to "unknown.zip" when the query
     * returns no cursor, no row, no such column or a null value.
     */
    private fun getFileName(uri: Uri): String {
        val cursor = contentResolver.query(uri, null, null, null, null)
        cursor?.use {
            val nameIndex = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (it.moveToFirst() && nameIndex >= 0) {
                return it.getString(nameIndex) ?: "unknown.zip"
            }
        }
        return "unknown.zip"
    }

    /**
     * Checks run in order: login, user id, then name, description, language, and last the selected
     * file. The first one that fails shows its message and stops, so the upload UI is never
     * switched on for bad input.
     */
    private fun startUpload() {
        if (!isLoggedIn()) {
            showLoginDialog()
            return
        }

        val userId = UserSession.getUserId()
        Toast.makeText(this, "当前 userId: $userId", Toast.LENGTH_SHORT).show()

        // A session can report logged in while holding no positive user id; that case is treated
        // as expired and sends the user to the login dialog again.
        if (userId <= 0) {
            Toast.makeText(this, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show()
            showLoginDialog()
            return
        }

        val name = etProjectName.text.toString().trim()
        val desc = etDescription.text.toString().trim()
        val language = etLanguage.text.toString().trim()

        if (name.isEmpty()) {
            etProjectName.error = "请输入项目名称"
            etProjectName.requestFocus()
            return
        }
        if (desc.isEmpty()) {
            etDescription.error = "请输入项目描述"
            etDescription.requestFocus()
            return
        }
        if (language.isEmpty()) {
            etLanguage.error = "请选择编程语言"
            etLanguage.requestFocus()
            return
        }

        // Checks existence as well as null, because a cached file can be gone by the time the user
        // taps submit.
        if (selectedFile == null || !selectedFile!!.exists()) {
            Toast.makeText(this, "请选择已有项目或压缩包", Toast.LENGTH_SHORT).show()
            return
        }

        // The button is disabled and the flag is set before uploadProject runs, so a tap that
        // lands while the background thread is starting is ignored.
        isUploading = true
        btnSubmit.isEnabled = false
        btnSubmit.text = "上传中..."
        layoutProgress.visibility = View.VISIBLE
        progressBar.max = 100
        progressBar.progress = 0
        tvProgress.text = "0%"
        tvProgressStatus.text = "准备上传..."

        uploadProject()
    }

    /**
     * Reads the fields again instead of taking them from startUpload, so it relies on being called
     * right after that method's checks passed.
     */
    private fun uploadProject() {
        val name = etProjectName.text.toString().trim()
        val desc = etDescription.text.toString().trim()
        val language = etLanguage.text.toString().trim()
        val tags = etTags.text.toString().trim()

        LoadingDialog.show(this, "正在准备上传...")

        val file = selectedFile
        if (file != null && file.exists()) {
            // Resets the UI if the upload has not finished within 30 seconds
            val timeoutHandler = android.os.Handler(android.os.Looper.getMainLooper())
            // Acts only while LoadingDialog is still showing; the success and error paths hide the
            // dialog or cancel this runnable, so it fires after 30000 ms only if neither has run
            // yet.
            val timeoutRunnable = Runnable {
                if (LoadingDialog.isShowing()) {
                    LoadingDialog.hide()
                    isUploading = false
                    btnSubmit.isEnabled = true
                    btnSubmit.text = "上传项目"
                    layoutProgress.visibility = View.GONE
                    Toast.makeText(this@UploadProjectActivity, "上传超时（30秒），请检查网络后重试", Toast.LENGTH_LONG).show()
                }
            }
            timeoutHandler.postDelayed(timeoutRunnable, 30000)

            // File reading, encoding and the HTTP call run off the main thread; every UI change
            // below is posted back to the main looper.
            Thread {
                try {
                    val fileBytes = file.readBytes()
                    // The whole archive is loaded into memory, and Base64 makes it about a third
                    // larger (a 3 MB zip becomes roughly 4 MB of text); NO_WRAP keeps line breaks
                    // out of the JSON string.
                    val base64File = Base64.encodeToString(fileBytes, Base64.NO_WRAP)

                    val jsonBody = JSONObject().apply {
                        put("user_id", UserSession.getUserId())
                        put("name", name)
                        put("description", desc)
                        put("language", language)
                        put("tags", tags)
                        put("file", base64File)
                    }

                    // Switches the dialog text and resets the bar to 0% on the main thread before
                    // the request starts.
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        LoadingDialog.setMessage("正在上传...")
                        layoutProgress.visibility = View.VISIBLE
                        progressBar.max = 100
                        progressBar.progress = 0
                        tvProgress.text = "0%"
                        tvProgressStatus.text = "准备上传..."
                    }

                    // Sends along any cookies that in-app WebViews stored for the upload site, so
                    // a web login session goes with the request; the header is only set when some
                    // are present.
                    val cookie = android.webkit.CookieManager.getInstance().getCookie("https://upload.example/") ?: ""

                    val url = URL("https://upload.example/upload_project.php")
                    val connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.setRequestProperty("Accept", "application/json")
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36")
                    connection.setRequestProperty("Referer", "https://upload.example/")

                    if (cookie.isNotEmpty()) {
                        connection.setRequestProperty("Cookie", cookie)
                    }

                    connection.doOutput = true
                    // Connecting may take up to 30 s and each read waits up to 15 s, on top of the
                    // separate 30 s UI timeout started above.
                    connection.connectTimeout = 30000
                    connection.readTimeout = 15000

                    val jsonString = jsonBody.toString()
                    val os = connection.outputStream
                    os.write(jsonString.toByteArray(StandardCharsets.UTF_8))
                    os.flush()
                    os.close()

                    val responseCode = connection.responseCode
                    // Non-2xx responses are read from errorStream, so the server's JSON error body
                    // can still be parsed for a message.
                    val inputStream = if (responseCode in 200..299) {
                        connection.inputStream
                    } else {
                        connection.errorStream
                    }

                    // Lines are appended without separators, so the text handed to JSONObject is
                    // the body with its line breaks removed.
                    var response = StringBuilder()
                    val br = BufferedReader(InputStreamReader(inputStream, StandardCharsets.UTF_8))
                    var line: String?
                    while (br.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    br.close()
                    connection.disconnect()

                    val responseText = response.toString()

                    // Posted through the handler that holds the timeout, so removing the timeout
                    // and resetting the UI both happen on the main thread in one step.
                    timeoutHandler.post {
                        timeoutHandler.removeCallbacks(timeoutRunnable)
                        LoadingDialog.hide()
                        isUploading = false
                        btnSubmit.isEnabled = true
                        btnSubmit.text = "上传项目"
                        layoutProgress.visibility = View.GONE

                        progressBar.progress = 100
                        tvProgress.text = "100%"
                        tvProgressStatus.text = "上传完成！"

                        try {
                            val json = JSONObject(responseText)
                            // A missing or non-boolean "success" counts as failure; on success the
                            // toast shows the server's message and the screen closes 1.5 s later.
                            if (json.optBoolean("success", false)) {
                                val message = json.optString("message", "上传成功")
                                Toast.makeText(this@UploadProjectActivity, message, Toast.LENGTH_LONG).show()
                                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                                    finish()
                                }, 1500)
                            } else {
                                val message = json.optString("message", "上传失败")
                                Toast.makeText(this@UploadProjectActivity, "上传失败: $message", Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            // A body that is not JSON is shown as its first 100 characters.
                            Toast.makeText(this@UploadProjectActivity, "服务器响应异常: ${responseText.take(100)}", Toast.LENGTH_LONG).show()
                        }
                    }

                    // Adds 5% every 300 ms up to 90% (about 18 ticks) and stops as soon as
                    // LoadingDialog is no longer showing; e.g. 25% shows the first stage, 30% the
                    // second, 85% the last.
                    val progressHandler = android.os.Handler(android.os.Looper.getMainLooper())
                    var progress = 0
                    val progressRunnable = object : Runnable {
                        override fun run() {
                            if (progress < 90 && LoadingDialog.isShowing()) {
                                progress += 5
                                progressBar.progress = progress
                                tvProgress.text = "$progress%"
                                tvProgressStatus.text = when {
                                    progress < 30 -> "准备上传..."
                                    progress < 60 -> "上传中..."
                                    progress < 85 -> "即将完成..."
                                    else -> "处理中..."
                                }
                                progressHandler.postDelayed(this, 300)
                            }
                        }
                    }
                    progressHandler.post(progressRunnable)

                } catch (e: Exception) {
                    // Any failure in reading, encoding or the request ends up here: the timeout is
                    // cancelled and the UI is reset on the main thread with a cleaned-up message.
                    timeoutHandler.removeCallbacks(timeoutRunnable)
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        LoadingDialog.hide()
                        isUploading = false
                        btnSubmit.isEnabled = true
                        btnSubmit.text = "上传项目"
                        layoutProgress.visibility = View.GONE
                        val errorMsg = cleanErrorMessage("准备上传失败: ${e.message}")
                        Toast.makeText(this@UploadProjectActivity, errorMsg, Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
        } else {
            // Reached if the file disappeared between startUpload's check and this point; the
            // dialog just shown is hidden and the button is enabled again.
            LoadingDialog.hide()
            isUploading = false
            btnSubmit.isEnabled = true
            btnSubmit.text = "上传项目"
            Toast.makeText(this, "请选择要上传的文件", Toast.LENGTH_LONG).show()
        }
    }

    private fun isLoggedIn(): Boolean {
        return UserSession.isLoggedIn()
    }

    private fun showLoginDialog() {
        AlertDialog.Builder(this)
            .setTitle("需要登录")
            .setMessage("上传项目需要先登录，是否前往登录？")
            .setPositiveButton("去登录") { _, _ ->
                val intent = Intent(this, LoginActivity::class.java)
                // The login result comes back to onActivityResult under REQUEST_LOGIN.
                startActivityForResult(intent, REQUEST_LOGIN)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Handles the archive picker and login results; the cover image result goes to
     * imagePickerLauncher instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_SELECT_ZIP -> {
                if (resultCode == Activity.RESULT_OK && data?.data != null) {
                    val uri = data.data!!
                    try {
                        val fileName = getFileName(uri)
                        // Only the last path segment of the provider's name is used, so the copy stays in the cache dir
                        selectedFile = File(cacheDir, File(fileName).name)

                        // The provider's stream is copied into cacheDir so the upload can read it
                        // as a plain File later; if no stream is returned, nothing is written and
                        // startUpload's exists check rejects the selection.
                        contentResolver.openInputStream(uri)?.use { input ->
                            selectedFile!!.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }

                        tvSelectedFile.text = "已选择压缩包: $fileName"
                        tvSelectedFile.setTextColor(Color.parseColor("#4CAF50"))

                        // Guess the language from the file extension
                        val ext = fileName.substringAfterLast(".").lowercase()
                        // Keyed by the picked file's own extension, e.g. "main.py" gives "Python";
                        // "zip" and other archive extensions are not keys, so for them the
                        // language field stays as it was.
                        val langMap = mapOf(
                            "kt" to "Kotlin", "java" to "Java", "py" to "Python",
                            "js" to "JavaScript", "html" to "HTML", "css" to "CSS",
                            "go" to "Go", "rs" to "Rust", "swift" to "Swift",
                            "cpp" to "C++", "c" to "C++", "php" to "PHP", "rb" to "Ruby"
                        )
                        val detectedLang = langMap[ext]
                        if (detectedLang != null) {
                            etLanguage.setText(detectedLang)
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this, "选择文件失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            REQUEST_LOGIN -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Only a confirmed login restarts the upload, which runs all the field checks
                    // again from the beginning.
                    startUpload()
                }
            }
        }
    }

    /**
     * Drives the progress views from the main looper without any network work: each 200 ms tick
     * adds a random 5–14%, capped at 100, and the stage label follows the same 30/60/85
     * thresholds.
     */
    private fun simulateUpload() {
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        var progress = 0

        val progressSteps = listOf(
            "准备文件...",
            "上传数据...",
            "处理中...",
            "生成预览..."
        )

        val runnable = object : Runnable {
            override fun run() {
                // Random().nextInt(10) returns 0–9, so each step is 5 to 14; for example 0 → 12 →
                // 20 → 34 reaches the second stage on the third tick.
                progress += (Random().nextInt(10) + 5)
                if (progress > 100) progress = 100

                val stepIndex = when {
                    progress < 30 -> 0
                    progress < 60 -> 1
                    progress < 85 -> 2
                    else -> 3
                }
                progressBar.progress = progress
                tvProgress.text = "$progress%"
                tvProgressStatus.text = progressSteps[stepIndex]

                if (progress < 100) {
                    handler.postDelayed(this, 200)
                } else {
                    onUploadComplete()
                }
            }
        }
        handler.post(runnable)
    }

    /**
     * Marks completion, enables the button again, clears isUploading and closes the screen after
     * 1.5 s, like the real success path.
     */
    private fun onUploadComplete() {
        tvProgressStatus.text = "上传成功！"
        btnSubmit.isEnabled = true
        btnSubmit.text = "上传项目"
        isUploading = false
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            finish()
        }, 1500)
    }

    // Hides server addresses and turns low-level network errors into user-facing text
    private fun cleanErrorMessage(message: String): String {
        // Replacements run in order, and the host-level ones come first, so the server name and
        // any scheme plus host in a message become "服务器" before the error-pattern regexes look at
        // the text.
        var cleaned = message
        cleaned = cleaned.replace("upload.example", "服务器")
        cleaned = cleaned.replace(Regex("https?://[^/]+"), "服务器")
        cleaned = cleaned.replace(Regex("Unable to resolve host.*"), "网络连接失败，请检查网络设置")
        cleaned = cleaned.replace(Regex("No address associated with hostname.*"), "网络连接失败，请检查网络设置")
        cleaned = cleaned.replace(Regex("failed to connect to.*"), "网络连接失败，请检查网络设置")
        cleaned = cleaned.replace(Regex("Connection refused.*"), "服务器拒绝连接，请稍后重试")
        cleaned = cleaned.replace(Regex("socket.*timeout.*"), "网络连接超时，请检查网络设置")
        cleaned = cleaned.replace(Regex("SSL.*"), "网络连接异常，请稍后重试")
        cleaned = cleaned.replace(Regex("certificate.*"), "网络连接异常，请稍后重试")
        cleaned = cleaned.trim()
        // When no pattern matched, the input comes back unchanged, so a message such as "准备上传失败:
        // null" is swapped for the generic network-failure text; an input that trims to empty gets
        // the same text.
        if (cleaned.isEmpty() || cleaned == message) {
            return "网络连接失败，请检查网络设置"
        }
        return cleaned
    }
}
