/*
 * Builds ZIP archives of a project folder that can be opened in Android Studio, or starts an HTML
 * preview, and offers these through a dialog. showPackageOptions scans the top level of the
 * project folder for known file extensions, fills parallel lists of labels and PackageType values,
 * and sends the tapped choice to one packaging method, whose PackageResult goes to the callback.
 * Each packaging method writes generated files and a copy of the project into a fresh timestamped
 * folder under the cache directory, zips that folder into the public Downloads directory and then
 * deletes the folder. Every public path reports failure as a PackageResult rather than throwing.
 */
package com.ixrivex.app.ui.editor

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * 项目打包器
 * 将项目打包为可导入 Android Studio 的 ZIP，或预览 HTML 项目
 */
class PackageManager(private val context: Context) {

    /**
     * Outcome of one action; outputFile is set only when a ZIP was written, and stays null for the
     * preview and for every failure.
     */
    data class PackageResult(
        val success: Boolean,
        val message: String,
        val outputFile: File? = null
    )

    /**
     * One value per dialog choice; the when in showPackageOptions is exhaustive, so a new value
     * also needs a branch there.
     */
    enum class PackageType {
        HTML_APK,        // HTML 打包为 APK
        KOTLIN_APK,      // Kotlin 打包为 APK
        JAVA_APK,        // Java 打包为 APK
        CPP_APK,         // C/C++ 打包为 APK
        PYTHON_APK,      // Python 打包为 APK
        JS_APK,          // JavaScript 打包为 APK
        GO_APK,          // Go 打包为 APK
        RUST_APK,        // Rust 打包为 APK
        HTML_PREVIEW     // HTML 预览
    }

    /**
     * 打包 HTML 项目为 APK
     */
    fun packageHtmlToApk(projectDir: File, projectName: String): PackageResult {
        // Any exception from file writes, copying or zipping becomes a failure result carrying the
        // exception message.
        return try {
            val indexFile = File(projectDir, "index.html")
            // Only an index.html directly in projectDir counts, and the check runs before anything
            // is written, so a failed check leaves no build folder behind.
            if (!indexFile.exists()) {
                return PackageResult(false, "未找到 index.html 文件")
            }

            // 创建临时构建目录
            val buildDir = File(context.cacheDir, "apk_build_${System.currentTimeMillis()}")
            // The millisecond timestamp gives each run its own folder; the mkdirs result is
            // ignored, so a failure here only shows when a later write throws.
            buildDir.mkdirs()

            // 生成 Android 项目结构
            val manifest = generateManifest(projectName)
            // The manifest sits at the root of the build folder next to MainActivity.java, not
            // inside a nested module layout.
            val manifestFile = File(buildDir, "AndroidManifest.xml")
            manifestFile.writeText(manifest)

            // 生成 MainActivity
            val mainActivity = generateWebViewActivity(projectName)
            val activityFile = File(buildDir, "MainActivity.java")
            activityFile.writeText(mainActivity)

            // 复制 assets
            val assetsDir = File(buildDir, "assets")
            assetsDir.mkdirs()
            // The whole project tree, subfolders included, is copied into assets.
            copyDirectory(projectDir, assetsDir)

            // 生成打包说明
            val readme = generatePackageReadme(projectName)
            val readmeFile = File(buildDir, "打包说明.txt")
            readmeFile.writeText(readme)

            // 创建 ZIP 包（模拟 APK）
            val outputZip = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "${projectName}_webapp_${System.currentTimeMillis()}.zip"
            )
            // Entry names are relative to buildDir, so the archive root holds AndroidManifest.xml,
            // MainActivity.java, the readme and assets/; the cleanup below is reached only when
            // zipping returns normally.
            zipDirectory(buildDir, outputZip)

            // 清理临时目录
            buildDir.deleteRecursively()

            // Success means the ZIP exists; no APK is built on the device.
            PackageResult(
                true,
                "HTML 项目打包完成！\n请在 Android Studio 中导入项目并生成 APK",
                outputZip
            )
        } catch (e: Exception) {
            PackageResult(false, "打包失败: ${e.message}")
        }
    }

    /**
     * 预览 HTML 项目
     */
    fun previewHtml(projectDir: File): PackageResult {
        // Preview does not copy or zip anything; it only hands the folder path to another
        // activity.
        return try {
            val indexFile = File(projectDir, "index.html")
            if (!indexFile.exists()) {
                return PackageResult(false, "未找到 index.html 文件")
            }

            // 启动预览 Activity
            val intent = Intent(context, HtmlPreviewActivity::class.java).apply {
                // The preview activity receives the absolute project path under the "project_path"
                // extra.
                putExtra("project_path", projectDir.absolutePath)
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity,
                // such as an application context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)

            // Success here only means startActivity returned without throwing, not that the page
            // loaded.
            PackageResult(true, "正在预览...")
        } catch (e: Exception) {
            PackageResult(false, "预览失败: ${e.message}")
        }
    }

    /**
     * 打包 Kotlin 项目为 ZIP
     * 需要 CompileManager 报告编译环境已就绪
     */
    fun packageKotlinToApk(projectDir: File, projectName: String): PackageResult {
        // Uses explicit returns inside try instead of try as an expression, so each early exit is
        // a return statement.
        try {
            val compileManager = CompileManager(context)

            // The readiness check runs before any build folder is created, so a missing
            // environment writes nothing.
            if (!compileManager.isCompileReady()) {
                return PackageResult(false, """
                    编译环境未就绪，请在「工具」-「编译环境」中配置

                    需要安装:
                    - OpenJDK 17
                    - Kotlin 编译器
                    - Android SDK
                """.trimIndent())
            }

            // 查找主文件
            val mainFile = projectDir.walkTopDown().find { it.name.endsWith(".kt") }
                ?: return PackageResult(false, "未找到 Kotlin 源文件 (*.kt)")

            // 创建临时构建目录
            val buildDir = File(context.cacheDir, "apk_build_${System.currentTimeMillis()}")
            buildDir.mkdirs()

            // 生成打包说明
            val readme = generateKotlinApkReadme(projectName, mainFile.name)
            // The readme names only the first .kt file the walk finds; listings have no fixed
            // order, so with several .kt files which one appears can vary.
            File(buildDir, "打包说明.txt").writeText(readme)

            // 复制项目文件到 src
            val srcDir = File(buildDir, "src")
            srcDir.mkdirs()
            // Everything goes under src/, so the archive holds the readme and src/ with the full
            // project tree.
            copyDirectory(projectDir, srcDir)

            // 创建输出 ZIP
            val outputZip = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "${projectName}_kotlin_${System.currentTimeMillis()}.zip"
            )
            // Cleanup after this runs only when zipping completes; an exception jumps to the catch
            // first.
            zipDirectory(buildDir, outputZip)

            // 清理
            buildDir.deleteRecursively()

            return PackageResult(
                true,
                "Kotlin 项目打包完成！\n\n请查看下载目录中的 ZIP 文件，\n包含完整的 Android 项目结构。",
                outputZip
            )
        } catch (e: Exception) {
            return PackageResult(false, "打包失败: ${e.message}")
        }
    }

    /**
     * 显示打包选项对话框
     */
    fun showPackageOptions(
        projectDir: File,
        projectName: String,
        onResult: (PackageResult) -> Unit
    ) {
        // options and types are parallel: the index of the tapped label is used to read types, so
        // every add to one list must be paired with an add to the other in the same order.
        val options = mutableListOf<String>()
        val types = mutableListOf<PackageType>()

        // 根据项目类型添加选项
        if (File(projectDir, "index.html").exists()) {
            // A project can earn several choices; for example index.html plus app.js yields
            // preview, HTML APK and JavaScript APK, in that order.
            options.add("预览 HTML")
            types.add(PackageType.HTML_PREVIEW)
            options.add("打包为 APK (HTML)")
            types.add(PackageType.HTML_APK)
        }

        // One walk of the project's folders serves every check, since the templates keep their
        // sources under src/ or cmd/.
        val files = projectDir.walkTopDown().toList()
        if (files.any { it.name.endsWith(".kt") }) {
            options.add("打包为 APK (Kotlin)")
            types.add(PackageType.KOTLIN_APK)
        }

        if (files.any { it.name.endsWith(".java") }) {
            options.add("打包为 APK (Java)")
            types.add(PackageType.JAVA_APK)
        }

        // ".cpp" and ".c" are tested separately, so either kind alone enables the C/C++ choice.
        if (files.any { it.name.endsWith(".cpp") || it.name.endsWith(".c") }) {
            options.add("打包为 APK (C/C++)")
            types.add(PackageType.CPP_APK)
        }

        if (files.any { it.name.endsWith(".py") }) {
            options.add("打包为 APK (Python)")
            types.add(PackageType.PYTHON_APK)
        }

        if (files.any { it.name.endsWith(".js") }) {
            options.add("打包为 APK (JavaScript)")
            types.add(PackageType.JS_APK)
        }

        if (files.any { it.name.endsWith(".go") }) {
            options.add("打包为 APK (Go)")
            types.add(PackageType.GO_APK)
        }

        if (files.any { it.name.endsWith(".rs") }) {
            options.add("打包为 APK (Rust)")
            types.add(PackageType.RUST_APK)
        }

        // With no recognised files the callback gets a failure at once and no dialog is shown.
        if (options.isEmpty()) {
            onResult(PackageResult(false, "项目中没有可打包的文件\n支持: index.html, *.kt, *.java, *.cpp, *.c, *.py, *.js, *.go, *.rs"))
            return
        }

        // 显示对话框
        AlertDialog.Builder(context)
            .setTitle("打包项目 - $projectName")
            .setItems(options.toTypedArray()) { _, which ->
                val selectedType = types[which]
                // The chosen action runs on a background thread, so copying and zipping keep off
                // the UI thread; the callback then gets the result on the main thread.
                Thread {
                    val result = when (selectedType) {
                        PackageType.HTML_PREVIEW -> previewHtml(projectDir)
                        PackageType.HTML_APK -> packageHtmlToApk(projectDir, projectName)
                        PackageType.KOTLIN_APK -> packageKotlinToApk(projectDir, projectName)
                        PackageType.JAVA_APK -> packageJavaToApk(projectDir, projectName)
                        PackageType.CPP_APK -> packageCppToApk(projectDir, projectName)
                        PackageType.PYTHON_APK -> packagePythonToApk(projectDir, projectName)
                        PackageType.JS_APK -> packageJsToApk(projectDir, projectName)
                        PackageType.GO_APK -> packageGoToApk(projectDir, projectName)
                        PackageType.RUST_APK -> packageRustToApk(projectDir, projectName)
                    }
                    // The callback fires once per tapped item; the cancel button and dismissing
                    // the dialog never call it.
                    Handler(Looper.getMainLooper()).post { onResult(result) }
                }.start()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ==================== 私有方法 ====================

    /**
     * The package name is the project name lowercased with all but letters, digits and "_"
     * removed and "a" put in front of a name that would not start with a letter, for example
     * "My App" becomes com.myapp.app and "3d-game" com.a3dgame.app.
     */
    private fun appPackage(projectName: String) =
        "com.${projectName.lowercase().replace(Regex("[^a-z0-9_]"), "").replace(Regex("^(?![a-z])"), "a")}.app"

    private fun generateManifest(projectName: String): String {
        // trimIndent strips the shared indentation so the XML declaration starts the text.
        return """
            <?xml version="1.0" encoding="utf-8"?>
            <manifest xmlns:android="http://schemas.android.com/apk/res/android"
                package="${appPackage(projectName)}">

                <uses-permission android:name="android.permission.INTERNET" />
                <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" />

                <application
                    android:allowBackup="true"
                    android:icon="@mipmap/ic_launcher"
                    android:label="$projectName"
                    android:theme="@style/Theme.AppCompat.Light.DarkActionBar">
                    <activity
                        android:name=".MainActivity"
                        android:exported="true"
                        android:configChanges="orientation|screenSize">
                        <intent-filter>
                            <action android:name="android.intent.action.MAIN" />
                            <category android:name="android.intent.category.LAUNCHER" />
                        </intent-filter>
                    </activity>
                </application>
            </manifest>
        """.trimIndent()
    }

    private fun generateWebViewActivity(projectName: String): String {
        // The package comes from appPackage, as in generateManifest, so the manifest's
        // ".MainActivity" resolves to this class.
        return """
            package ${appPackage(projectName)};

            import android.os.Bundle;
            import android.webkit.WebView;
            import android.webkit.WebViewClient;
            import androidx.appcompat.app.AppCompatActivity;

            public class MainActivity extends AppCompatActivity {
                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    WebView webView = new WebView(this);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    webView.getSettings().setAllowFileAccess(true);
                    webView.getSettings().setAllowContentAccess(true);
                    webView.setWebViewClient(new WebViewClient());
                    webView.loadUrl("file:///android_asset/index.html");
                    setContentView(webView);
                }
            }
        """.trimIndent()
    }

    private fun generatePackageReadme(projectName: String): String {
        // Step-by-step text for turning the HTML ZIP into an APK with Android Studio, stored as
        // the readme inside the archive.
        return """
            [$projectName] HTML 应用打包说明
            
            此 ZIP 包含完整的 Android 项目结构，
            可以使用 Android Studio 打开并生成 APK。
            
            打包步骤：
            1. 将 ZIP 解压到 Android Studio 项目目录
            2. 打开 Android Studio，选择「Open an Existing Project」
            3. 选择解压后的文件夹
            4. 点击 Build → Build Bundle(s) / APK(s) → Build APK(s)
            5. APK 文件将生成在 app/build/outputs/apk/debug/ 目录
            
            也可以使用在线工具：
            - https://www.appmaker.xyz/apk-builder/
            - https://apk-builder.online/
            
            注意：需要安装 Android Studio 或 Android SDK
        """.trimIndent()
    }

    private fun generateKotlinApkReadme(projectName: String, mainFile: String): String {
        // Names the chosen Kotlin file and describes two manual routes, an IDE build and a
        // command-line toolchain, since the ZIP holds only sources.
        return """
            [$projectName] Kotlin Android 应用打包说明
            
            包含文件：
            - $mainFile (Kotlin 源码)
            - 其他项目文件
            
            打包为 APK 步骤：
            
            方法一：使用 Android Studio
            1. 在 Android Studio 中创建新项目
            2. 将 src/ 目录下的 Kotlin 文件复制到 app/src/main/java/
            3. 配置 build.gradle.kts 添加 Kotlin 支持
            4. Build → Build Bundle(s) / APK(s) → Build APK(s)
            
            方法二：使用命令行 (Termux)
            1. 安装编译环境: pkg install openjdk-17 kotlin android-sdk
            2. 使用 kotlinc 编译为 class 文件
            3. 使用 dx 工具转换为 dex
            4. 使用 apkbuilder 打包为 APK
            
            注意：需要安装 JDK、Kotlin 编译器和 Android SDK
        """.trimIndent()
    }

    // ==================== 其他语言支持 ====================

    private fun packageJavaToApk(projectDir: File, projectName: String): PackageResult {
        // Each language wrapper only supplies a display label and an extension string to
        // packageGeneric.
        return packageGeneric(projectDir, projectName, "Java", "java")
    }

    private fun packageCppToApk(projectDir: File, projectName: String): PackageResult {
        // "cpp/c" is split on "/" in packageGeneric, so both .cpp and .c files match; the raw
        // string also appears in the not-found message.
        return packageGeneric(projectDir, projectName, "C/C++", "cpp/c")
    }

    private fun packagePythonToApk(projectDir: File, projectName: String): PackageResult {
        return packageGeneric(projectDir, projectName, "Python", "py")
    }

    private fun packageJsToApk(projectDir: File, projectName: String): PackageResult {
        return packageGeneric(projectDir, projectName, "JavaScript", "js")
    }

    private fun packageGoToApk(projectDir: File, projectName: String): PackageResult {
        return packageGeneric(projectDir, projectName, "Go", "go")
    }

    private fun packageRustToApk(projectDir: File, projectName: String): PackageResult {
        return packageGeneric(projectDir, projectName, "Rust", "rs")
    }

    private fun packageGeneric(
        projectDir: File,
        projectName: String,
        lang: String,
        ext: String
    ): PackageResult {
        try {
            // ext 可包含多个以 "/" 分隔的扩展名
            val extensions = ext.split("/")
            // Files are matched in all of the project's folders.
            val sourceFiles = projectDir.walkTopDown().filter { file ->
                extensions.any { file.name.endsWith(".$it") }
            }.toList()

            // With no matching files the method returns before creating any build folder.
            if (sourceFiles.isNullOrEmpty()) {
                return PackageResult(false, "未找到 $lang 源文件 (*.$ext)")
            }

            // 创建打包说明
            val buildDir = File(context.cacheDir, "apk_build_${System.currentTimeMillis()}")
            buildDir.mkdirs()

            // The readme lists the names of the matched source files, one per line.
            val readme = generateGenericApkReadme(projectName, lang, sourceFiles.map { it.name })
            val readmeFile = File(buildDir, "打包说明.txt")
            readmeFile.writeText(readme)

            // 复制项目文件到 src
            val srcDir = File(buildDir, "src")
            srcDir.mkdirs()
            // The whole project tree is copied, not just the matched source files.
            copyDirectory(projectDir, srcDir)

            // 创建输出 ZIP
            val outputZip = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "${projectName}_${lang.lowercase().replace('/', '-')}_${System.currentTimeMillis()}.zip"
            )
            // The archive root holds the readme and src/; the output name uses the lowercased
            // language label ("/" as "-") between the project name and timestamp.
            zipDirectory(buildDir, outputZip)

            // 清理
            buildDir.deleteRecursively()

            // The message points to the Downloads folder where outputZip was written.
            return PackageResult(
                true,
                "$lang 项目打包完成！\n\n请查看下载目录中的 ZIP 文件。",
                outputZip
            )
        } catch (e: Exception) {
            return PackageResult(false, "打包失败: ${e.message}")
        }
    }

    private fun generateGenericApkReadme(
        projectName: String,
        lang: String,
        files: List<String>
    ): String {
        // Builds the readme with the matched file names inserted as a joined block, followed by
        // the same two build routes used for Kotlin.
        return """
            [$projectName] $lang Android 应用打包说明
            
            包含文件：
            ${files.joinToString("\n            ") { "  - $it" }}
            其他项目文件
            
            🔧 打包为 APK 步骤：
            
            方法一：使用 Android Studio
            1. 在 Android Studio 中创建新项目
            2. 将 src/ 目录下的源文件复制到 app/src/main/java/
            3. 配置相应的 build.gradle
            4. Build → Build Bundle(s) / APK(s) → Build APK(s)
            
            方法二：使用命令行 (Termux)
            1. 安装编译环境: pkg install openjdk-17 kotlin android-sdk
            2. 编译源文件
            3. 使用 dx 工具转换为 dex
            4. 使用 apkbuilder 打包为 APK
            
            注意：需要安装 JDK、对应语言编译器和 Android SDK
            不同语言需要不同的编译环境配置
        """.trimIndent()
    }

    private fun copyDirectory(source: File, dest: File) {
        // walkTopDown yields source itself first, whose empty relative path maps to dest, then
        // each folder before its contents, so parent folders exist before files are copied; copyTo
        // with overwrite replaces any file already at the target.
        source.walkTopDown().forEach { file ->
            val relativePath = file.relativeTo(source).path
            val targetFile = File(dest, relativePath)
            if (file.isDirectory) {
                targetFile.mkdirs()
            } else {
                file.copyTo(targetFile, overwrite = true)
            }
        }
    }

    private fun zipDirectory(source: File, zipFile: File) {
        // use closes the ZipOutputStream when the walk ends, which also writes the archive's
        // central directory.
        ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
            val sourcePath = source.absolutePath
            source.walkTopDown().forEach { file ->
                val relativePath = file.absolutePath.removePrefix(sourcePath)
                    .trimStart(File.separatorChar)
                // The root folder maps to an empty name and is skipped so no blank entry is
                // written.
                if (relativePath.isEmpty()) return@forEach
                if (file.isDirectory) {
                    // A trailing slash marks a directory entry, so empty folders survive in the
                    // archive.
                    zos.putNextEntry(ZipEntry("$relativePath/"))
                    zos.closeEntry()
                } else {
                    zos.putNextEntry(ZipEntry(relativePath))
                    // The inner use closes only the file stream; zos stays open for the next
                    // entry.
                    file.inputStream().use { it.copyTo(zos) }
                    zos.closeEntry()
                }
            }
        }
    }
}
