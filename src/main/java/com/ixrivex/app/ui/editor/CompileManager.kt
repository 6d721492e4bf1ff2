/*
 * Probes the device for a Java runtime, javac, the Kotlin compiler and an Android SDK folder by
 * running each tool and reading its error stream, and turns the result into readiness checks, a
 * status text and setup dialogs. Every public method calls checkEnvironment afresh, so nothing is
 * cached between calls and each answer reflects the shell at that moment. openDownloadGuide lists
 * what is missing and branches into three private flows: running pkg installs on a background
 * thread, opening download links, or showing copyable commands. All dialogs, toasts and activity
 * launches go through the Context given to the constructor.
 */
package com.ixrivex.app.ui.editor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/**
 * 编译环境检查和配置管理
 * 检测并引导用户安装必要的编译工具
 */
class CompileManager(private val context: Context) {
    
    /**
     * These download targets are read by openDownloadPage, which maps list index 0 to the JDK
     * entry and index 2 to the SDK entry, so reordering that list must keep these in step.
     */
    companion object {
        // Android SDK 下载链接
        const val ANDROID_SDK_URL = "https://dl.google.com/android/repository/commandlinetools-linux-11076708_latest.zip"
        // OpenJDK 17 下载链接 (Termux 可用)
        const val JDK_DOWNLOAD_URL = "https://github.com/termux/termux-packages/releases/download/ubuntu-22.04/openjdk-17-jdk-headless_17.0.13+11-0ubuntu1~22.04_arm64.deb"
    }
    
    /**
     * 检查编译环境状态
     */
    fun checkEnvironment(): EnvStatus {
        // Starts with every flag false and both versions empty; each check below only ever flips
        // its own flag to true.
        val status = EnvStatus()
        
        // 检查 Android SDK
        val androidHome = java.io.File("/data/data/com.termux/files/home/android-sdk")
        // Only tests that this fixed directory exists; its contents are not checked. It stands
        // before the probes, so a missing tool does not hide an installed SDK.
        status.hasAndroidSdk = androidHome.exists()
        
        // One try covers the tool probes, so if exec throws (for instance when a binary cannot be
        // found) the probes after it are skipped and their flags stay false; a missing java
        // therefore also reports javac and kotlinc as absent.
        try {
            // 检查 Java
            val javaProcess = Runtime.getRuntime().exec(arrayOf("java", "-version"))
            // java -version writes its banner to stderr, which is why the error stream is read;
            // readText blocks until the process closes that stream.
            val javaError = javaProcess.errorStream.bufferedReader().readText()
            javaProcess.destroy()
            if (javaError.contains("version")) {
                status.hasJava = true
                // Takes the first quoted token after "version", e.g. stderr `openjdk version "17"
                // ...` gives 17; if the text has "version" without that quoted form, the fallback
                // 未知 is stored instead.
                status.javaVersion = Regex("version \"([^\"]+)\"")
                    .find(javaError)?.groupValues?.get(1) ?: "未知"
            }
            
            // 检查 javac
            val javacProcess = Runtime.getRuntime().exec(arrayOf("javac", "-version"))
            val javacOutput = javacProcess.errorStream.bufferedReader().readText() +
                javacProcess.inputStream.bufferedReader().readText()
            javacProcess.destroy()
            // Any output at all, on stderr (JDK 8) or stdout (JDK 9 and later), counts as javac
            // being present; its content is not inspected.
            if (javacOutput.isNotEmpty()) {
                status.hasJavac = true
            }
            
            // 检查 Kotlin 编译器
            val kotlincProcess = Runtime.getRuntime().exec(arrayOf("kotlinc", "-version"))
            val kotlincError = kotlincProcess.errorStream.bufferedReader().readText()
            kotlincProcess.destroy()
            if (kotlincError.contains("Kotlin")) {
                status.hasKotlinc = true
                // Captures up to the next space, so `Kotlin version X (JRE ...)` yields X; without
                // a match 未知 is stored.
                status.kotlinVersion = Regex("Kotlin version ([^ ]+)")
                    .find(kotlincError)?.groupValues?.get(1) ?: "未知"
            }
        } catch (e: Exception) {
            // 出错时其余检查项保持默认状态
        }
        
        return status
    }
    
    /**
     * 检查是否可以编译（最低要求）
     */
    fun isCompileReady(): Boolean {
        val status = checkEnvironment()
        // JAR compiling needs the three tools but not the SDK; each call reruns every probe.
        return status.hasJava && status.hasJavac && status.hasKotlinc
    }
    
    /**
     * 检查是否可以编译 APK（需要 Android SDK）
     */
    fun isApkCompileReady(): Boolean {
        val status = checkEnvironment()
        return status.hasJava && status.hasJavac && status.hasKotlinc && status.hasAndroidSdk
    }
    
    /**
     * 打开下载/安装引导
     */
    fun openDownloadGuide() {
        val status = checkEnvironment()
        
        val missingTools = mutableListOf<String>()
        // Java and javac collapse into one JDK entry, so the list holds at most three items, and
        // an empty list means all four flags were true.
        if (!status.hasJava || !status.hasJavac) missingTools.add("☕ OpenJDK 17 (Java 编译环境)")
        if (!status.hasKotlinc) missingTools.add("🅺 Kotlin 编译器")
        if (!status.hasAndroidSdk) missingTools.add("📱 Android SDK (用于打包 APK)")
        
        if (missingTools.isEmpty()) {
            Toast.makeText(context, "✅ 编译环境已就绪！", Toast.LENGTH_SHORT).show()
            return
        }
        
        val message = buildString {
            appendLine("⚠️ 缺少以下编译工具：")
            appendLine("")
            missingTools.forEach { appendLine("  • $it") }
            appendLine("")
            appendLine("请选择安装方式：")
            appendLine("1️⃣ 在 Termux 中自动安装")
            appendLine("2️⃣ 手动下载安装包")
        }
        
        // Item indices 0 to 2 in this list must match the when branches below.
        AlertDialog.Builder(context)
            // A message would hide the list, so the missing tools stand in the title area.
            .setCustomTitle(TextView(context).apply { text = "🔧 编译环境配置\n\n$message"; setPadding(48, 32, 48, 0) })
            .setItems(arrayOf(
                "📦 在 Termux 中自动安装",
                "🌐 打开下载页面 (手动安装)",
                "📋 查看安装命令"
            )) { _, which ->
                when (which) {
                    0 -> installInTermux()
                    1 -> openDownloadPage()
                    2 -> showInstallCommands()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    /**
     * 在 Termux 中自动安装
     */
    private fun installInTermux() {
        val installCommands = buildString {
            appendLine("pkg update -y")
            appendLine("pkg install openjdk-17 -y")
            appendLine("pkg install kotlin -y")
            appendLine("echo '✅ 安装完成！请重启应用'")
        }
        
        // The pkg check runs off the UI thread too, and the guide is posted back to the main looper.
        Thread {
            try {
                // 检查 Termux 是否安装
                val process = Runtime.getRuntime().exec(arrayOf("pkg", "--version"))
                // Exit code 0 is taken to mean pkg is usable, while any other code or an exec
                // failure leads to openTermuxGuide.
                val exitCode = process.waitFor()
                
                if (exitCode == 0) {
                    // Termux 可用，开始安装
                    Thread {
                        try {
                            // One stream for stdout and stderr, read to its end, so the install's
                            // output cannot fill a pipe and block bash.
                            val installProcess = ProcessBuilder("bash", "-c", installCommands)
                                .redirectErrorStream(true).start()
                            installProcess.inputStream.bufferedReader().readText()
                            installProcess.waitFor()
                            // Toasts are posted to the main looper because this code runs off the
                            // UI thread; the success toast appears once bash exits, whatever its
                            // exit status.
                            android.os.Handler(android.os.Looper.getMainLooper()).post {
                                Toast.makeText(context, "✅ 安装命令已执行，请在 Termux 中查看进度", Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            android.os.Handler(android.os.Looper.getMainLooper()).post {
                                Toast.makeText(context, "❌ 执行失败: ${e.message}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }.start()
                } else {
                    // Termux 不可用，显示安装引导
                    android.os.Handler(android.os.Looper.getMainLooper()).post { openTermuxGuide() }
                }
            } catch (e: Exception) {
                android.os.Handler(android.os.Looper.getMainLooper()).post { openTermuxGuide() }
            }
        }.start()
    }
    
    /**
     * 打开 Termux 安装引导
     */
    private fun openTermuxGuide() {
        AlertDialog.Builder(context)
            .setTitle("📱 需要 Termux")
            .setMessage("编译功能需要 Termux 终端环境。\n\n请先安装 Termux，然后运行：\npkg update -y\npkg install openjdk-17 kotlin -y")
            .setPositiveButton("打开 Termux 下载") { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://f-droid.org/repo/com.termux_118.apk"))
                // ACTION_VIEW lets the system choose which app opens the link.
                context.startActivity(intent)
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    /**
     * 打开下载页面
     */
    private fun openDownloadPage() {
        val items = arrayOf(
            "☕ OpenJDK 17 (arm64)",
            "🅺 Kotlin 编译器",
            "📱 Android SDK"
        )
        
        AlertDialog.Builder(context)
            .setTitle("🌐 下载页面")
            .setItems(items) { _, which ->
                val url = when (which) {
                    // Indices follow the items array above; any other index returns from the
                    // lambda without launching anything.
                    0 -> JDK_DOWNLOAD_URL
                    1 -> "https://github.com/JetBrains/kotlin/releases"
                    2 -> ANDROID_SDK_URL
                    else -> return@setItems
                }
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    /**
     * 显示安装命令
     */
    private fun showInstallCommands() {
        // The content lines start at column zero, so trimIndent only drops the leading and
        // trailing blank lines; the same text is both displayed and copied.
        val commands = """
# 在 Termux 中执行以下命令：

# 1. 更新包列表
pkg update -y

# 2. 安装 OpenJDK 17
pkg install openjdk-17 -y

# 3. 安装 Kotlin 编译器
pkg install kotlin -y

# 4. (可选) 安装 Android SDK
# 下载 commandlinetools
wget https://dl.google.com/android/repository/commandlinetools-linux-11076708_latest.zip
unzip commandlinetools-linux-11076708_latest.zip
mkdir -p ~/android-sdk/cmdline-tools
mv cmdline-tools ~/android-sdk/cmdline-tools/latest
# export ANDROID_HOME=~/android-sdk

# 5. 安装 Android 平台
sdkmanager "platforms;android-34" "build-tools;34.0.0"

# 6. 验证安装
java -version
kotlinc -version
sdkmanager --version

# 7. 重新启动应用以生效
        """.trimIndent()
        
        AlertDialog.Builder(context)
            .setTitle("📋 安装命令")
            .setMessage(commands)
            .setPositiveButton("复制") { _, _ ->
                val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
                        as android.content.ClipboardManager
                // The label names the clipboard entry; the copied text is exactly the displayed
                // commands.
                val clip = android.content.ClipData.newPlainText("编译安装命令", commands)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(context, "✅ 已复制到剪贴板", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("关闭", null)
            .show()
    }
    
    /**
     * 获取环境状态摘要
     */
    fun getStatusSummary(): String {
        val status = checkEnvironment()
        return buildString {
            appendLine("🔧 编译环境状态")
            appendLine("━━━━━━━━━━━━━━━━━━")
            // The 未知 version shows when the flag is true but the regex did not match; the empty
            // default never prints, because a false flag shows 未安装 instead.
            appendLine("☕ Java: ${if (status.hasJava) "✅ ${status.javaVersion}" else "❌ 未安装"}")
            appendLine("📦 javac: ${if (status.hasJavac) "✅" else "❌ 未安装"}")
            appendLine("🅺 Kotlin: ${if (status.hasKotlinc) "✅ ${status.kotlinVersion}" else "❌ 未安装"}")
            appendLine("📱 Android SDK: ${if (status.hasAndroidSdk) "✅ 已安装" else "❌ 未安装"}")
            appendLine("━━━━━━━━━━━━━━━━━━")
            // isCompileReady and isApkCompileReady each rerun checkEnvironment, so these lines may
            // reflect a later probe than the lines above.
            appendLine("状态: ${if (isCompileReady()) "✅ 可以编译 JAR" else "⚠️ 需要配置环境"}")
            // Three outcomes: all four ready adds the APK line, the tools without the SDK add the
            // SDK warning, and otherwise no line follows the 需要配置环境 status.
            if (isApkCompileReady()) {
                appendLine("✅ 可以编译 APK")
            } else if (isCompileReady()) {
                appendLine("⚠️ 缺少 Android SDK，无法打包 APK")
            }
        }
    }

    /**
     * 环境状态数据类
     */
    data class EnvStatus(
        var hasJava: Boolean = false,
        var hasJavac: Boolean = false,
        var hasKotlinc: Boolean = false,
        var hasAndroidSdk: Boolean = false,
        var javaVersion: String = "",
        var kotlinVersion: String = ""
    )
}
