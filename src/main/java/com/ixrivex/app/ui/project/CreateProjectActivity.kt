/*
 * Shows a form that collects a project's name, package, language, author and description, and
 * builds a starter project for it in the app's internal storage. onCreate sets up the toolbar, two
 * dropdowns and the create button, and picking a language shows or hides the JDK field. The create
 * button calls createProject, which checks the fields in order, refuses a name whose folder
 * already exists, writes a .project_info summary and then calls generateTemplate. generateTemplate
 * picks one generator per language by its exact label. Each generator writes source files and a
 * README from trimIndent string templates, with the name and package filled in.
 */
package com.ixrivex.app.ui.project

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ixrivex.app.databinding.ActivityCreateProjectBinding
import com.ixrivex.app.ui.files.ProjectHistoryManager
import java.io.File

/**
 * A single screen: each tap on the create button reads the current form values and, if they pass
 * the checks, writes the project to disk and closes the activity.
 */
class CreateProjectActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener is registered, so createProject and the click
     * lambdas can always read it.
     */
    private lateinit var binding: ActivityCreateProjectBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // The bar colours are set on the window before the content view is inflated. The
        // light-status-bar and light-navigation-bar flags turn the icons and buttons dark so they
        // stay visible on the white background.
        super.onCreate(savedInstanceState)
        
        // 设置状态栏为白色背景 + 深色图标
        window.statusBarColor = android.graphics.Color.WHITE
        window.navigationBarColor = android.graphics.Color.WHITE
        // 设置状态栏图标为深色
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = 
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        
        // The view-binding root has to become the content view before any binding.* widget is set
        // up below.
        binding = ActivityCreateProjectBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The toolbar's navigation icon closes the screen without creating anything.
        binding.toolbar.setNavigationOnClickListener { finish() }

        // These labels must match the branches in generateTemplate exactly, because
        // generateTemplate compares the field's text to them.
        val languages = arrayOf("HTML", "Java", "Kotlin", "Python", "C++", "JavaScript", "Go", "Rust")
        val languageAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, languages)
        binding.etLanguage.setAdapter(languageAdapter)
        // The click listener on the next line opens the full list on a tap, so a user can choose a
        // language without typing a prefix first.
        binding.etLanguage.threshold = 0
        binding.etLanguage.setOnClickListener { binding.etLanguage.showDropDown() }

        // Only the dropdown is filled here; createProject does not read this field when it builds
        // the project.
        val jdkVersions = arrayOf("JDK 8", "JDK 11", "JDK 17", "JDK 21")
        val jdkAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, jdkVersions)
        binding.etJdkVersion.setAdapter(jdkAdapter)
        binding.etJdkVersion.threshold = 0
        binding.etJdkVersion.setOnClickListener { binding.etJdkVersion.showDropDown() }

        // The position is taken in the adapter, which holds only the items the typed text filters in.
        binding.etLanguage.setOnItemClickListener { parent, _, position, _ ->
            val selected = parent.getItemAtPosition(position)
            // The JDK row appears only after Java or Kotlin is chosen, and any other choice hides
            // it again. Text typed by hand does not fire this listener.
            binding.jdkLayout.visibility = when (selected) {
                "Java", "Kotlin" -> View.VISIBLE
                else -> View.GONE
            }
        }

        // Every tap re-runs the full checks and the disk work, so a failed tap leaves nothing on
        // disk.
        binding.btnCreate.setOnClickListener { createProject() }
    }

    /**
     * All five values are trimmed first, so input made only of spaces counts as empty. The checks
     * stop at the first failure, so at most one field shows an error per tap.
     */
    private fun createProject() {
        val name = binding.etProjectName.text.toString().trim()
        val packageName = binding.etPackageName.text.toString().trim()
        val language = binding.etLanguage.text.toString().trim()
        val author = binding.etAuthor.text.toString().trim()
        val description = binding.etDescription.text.toString().trim()

        if (name.isEmpty()) { binding.etProjectName.error = "请输入项目名称"; return }
        if (packageName.isEmpty()) { binding.etPackageName.error = "请输入包名"; return }
        // Each dot-separated segment must start with a lowercase letter, followed by lowercase
        // letters, digits or underscores. For example, "com.example.app" passes, while "Com.app",
        // "com..app" and "com.1app" fail.
        if (!packageName.matches(Regex("^[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)*$"))) {
            binding.etPackageName.error = "包名格式不正确"; return
        }
        // The language field is only checked for being non-empty. Text that matches none of the
        // eight labels gets past this check.
        if (language.isEmpty()) { binding.etLanguage.error = "请选择语言"; return }

        // All projects share one root under filesDir, and each project's folder name is its
        // trimmed project name.
        val projectRoot = File(filesDir, "灵码项目")
        val projectFolder = File(projectRoot, name)
        // A name that is already in use is rejected before anything is written, so an existing
        // project is never overwritten.
        if (projectFolder.exists()) {
            Toast.makeText(this, "项目已存在", Toast.LENGTH_SHORT).show(); return
        }
        // mkdirs creates the shared root as well on the first run. The generators below rely on
        // this folder already existing.
        projectFolder.mkdirs()

        // trimIndent strips the common indentation and the blank first and last lines, so each key
        // starts at column zero. Author and description may be empty, which leaves their lines
        // with a label and no value.
        File(projectFolder, ".project_info").writeText("""
            项目名称: $name
            包名: $packageName
            语言: $language
            作者: $author
            描述: $description
        """.trimIndent())

        // Runs only after the folder and info file exist. The toast and finish() follow without
        // checking which template was written.
        generateTemplate(projectFolder, language, name, packageName)
        ProjectHistoryManager(this).addHistory(ProjectHistoryManager.ActionType.CREATE, projectFolder.absolutePath)
        Toast.makeText(this, "项目 '$name' 创建成功！", Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * The when has no else branch. A typed language that matches no label writes no template, and
     * only .project_info is left in the folder.
     */
    private fun generateTemplate(folder: File, language: String, name: String, packageName: String) {
        when (language) {
            "HTML" -> generateHtmlProject(folder, name)
            "Java" -> generateJavaProject(folder, name, packageName)
            "Kotlin" -> generateKotlinProject(folder, name, packageName)
            "Python" -> generatePythonProject(folder, name)
            "C++" -> generateCppProject(folder, name)
            "JavaScript" -> generateJavaScriptProject(folder, name)
            "Go" -> generateGoProject(folder, name)
            "Rust" -> generateRustProject(folder, name)
        }
    }

    /**
     * index.html links style.css and script.js by relative name, so all three files have to sit
     * side by side in the project folder.
     */
    private fun generateHtmlProject(folder: File, name: String) {
        File(folder, "index.html").writeText("""
            <!DOCTYPE html>
            <html lang="zh-CN">
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>$name</title>
                <link rel="stylesheet" href="style.css">
            </head>
            <body>
                <div id="app">
                    <h1>$name</h1>
                    <p>欢迎使用 灵码 创建的项目</p>
                    <button id="btn">点击我</button>
                </div>
                <script src="script.js"></script>
            </body>
            </html>
        """.trimIndent())

        File(folder, "style.css").writeText("""
            * {
                margin: 0;
                padding: 0;
                box-sizing: border-box;
            }

            body {
                font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;
                background: #f5f7fa;
                display: flex;
                justify-content: center;
                align-items: center;
                min-height: 100vh;
            }

            #app {
                background: white;
                padding: 40px;
                border-radius: 16px;
                box-shadow: 0 4px 20px rgba(0,0,0,0.08);
                text-align: center;
                max-width: 500px;
            }

            h1 {
                color: #1a1a2e;
                margin-bottom: 12px;
                font-size: 28px;
            }

            p {
                color: #666;
                margin-bottom: 20px;
                font-size: 16px;
            }

            button {
                background: #4f46e5;
                color: white;
                border: none;
                padding: 10px 28px;
                border-radius: 8px;
                font-size: 16px;
                cursor: pointer;
                transition: background 0.2s;
            }

            button:hover {
                background: #4338ca;
            }
        """.trimIndent())

        // The script looks up the btn and app ids declared in index.html and changes the text of
        // the paragraph inside app when the button is clicked.
        File(folder, "script.js").writeText("""
            // $name - 主脚本
            document.addEventListener('DOMContentLoaded', () => {
                const btn = document.getElementById('btn');
                const app = document.getElementById('app');

                btn.addEventListener('click', () => {
                    const p = app.querySelector('p');
                    p.textContent = '🎉 按钮被点击了！';
                    p.style.color = '#4f46e5';
                });

                console.log('$name 已加载 ✅');
            });
        """.trimIndent())

        File(folder, "README.md").writeText("""
            # $name

            这是一个 HTML/CSS/JavaScript 项目，使用 灵码 创建。

            ## 文件结构
            - `index.html` - 主页面
            - `style.css` - 样式文件
            - `script.js` - JavaScript 逻辑

            ## 运行方式
            直接用浏览器打开 index.html 即可预览。
        """.trimIndent())
    }

    /**
     * Dots in the package become directories: "com.example" gives src/main/java/com/example.
     * mkdirs builds every level, and Main.java must be inside it to match its package line.
     */
    private fun generateJavaProject(folder: File, name: String, packageName: String) {
        val src = File(folder, "src/main/java")
        val pkgDir = File(src, packageName.replace('.', '/'))
        pkgDir.mkdirs()

        File(pkgDir, "Main.java").writeText("""
            package $packageName;

            public class Main {
                public static void main(String[] args) {
                    System.out.println("Hello from $name!");
                    System.out.println("项目名称: $name");
                    System.out.println("包名: $packageName");
                }
            }
        """.trimIndent())

        File(folder, "README.md").writeText("""
            # $name

            Java 项目，使用 灵码 创建。

            ## 文件结构
            ```
            src/main/java/${packageName.replace('.', '/')}/
            └── Main.java
            ```

            ## 编译与运行
            ```bash
            javac src/main/java/${packageName.replace('.', '/')}/Main.java
            java -cp src/main/java $packageName.Main
            ```
        """.trimIndent())
    }

    /**
     * Same layout as the Java generator, but under src/main/kotlin and with a top-level main
     * function instead of a class.
     */
    private fun generateKotlinProject(folder: File, name: String, packageName: String) {
        val src = File(folder, "src/main/kotlin")
        val pkgDir = File(src, packageName.replace('.', '/'))
        pkgDir.mkdirs()

        File(pkgDir, "Main.kt").writeText("""
            package $packageName

            fun main() {
                println("Hello from $name!")
                println("项目名称: $name")
                println("包名: $packageName")
            }
        """.trimIndent())

        File(folder, "README.md").writeText("""
            # $name

            Kotlin 项目，使用 灵码 创建。

            ## 文件结构
            ```
            src/main/kotlin/${packageName.replace('.', '/')}/
            └── Main.kt
            ```

            ## 编译与运行
            ```bash
            kotlinc src/main/kotlin/${packageName.replace('.', '/')}/Main.kt -include-runtime -d main.jar
            java -jar main.jar
            ```
        """.trimIndent())
    }

    private fun generatePythonProject(folder: File, name: String) {
        // Lowercases the name and turns each character that cannot stand in a Python name, such as
        // a space, hyphen or dot, into an underscore, so "My App" and "my-app" become my_app. The
        // same value names the directory and the import in main.py, which keeps the two in step.
        val pkgName = name.lowercase().replace(Regex("[^\\p{L}\\p{N}_]"), "_")
        val pkgDir = File(folder, pkgName)
        // Plain mkdir is enough because createProject has already created the parent folder. The
        // empty __init__.py makes the directory importable as a package.
        pkgDir.mkdir()
        File(pkgDir, "__init__.py").writeText("")

        // Python 文档字符串的三引号不能出现在原始字符串中，用模板表达式写入
        File(folder, "main.py").writeText("""
            #!/usr/bin/env python3
            # -*- coding: utf-8 -*-

            ${"\"\"\""}
            $name - 主程序
            使用 灵码 创建
            ${"\"\"\""}

            from $pkgName import hello


            def main():
                print("=" * 40)
                print(f"  $name")
                print("=" * 40)
                hello.say_hello("$name")
                print("=" * 40)


            if __name__ == "__main__":
                main()
        """.trimIndent())

        // Kotlin only fills in text after a dollar sign, so the braces in f"...{name}..." reach
        // the Python file unchanged and are evaluated by Python at run time.
        File(pkgDir, "hello.py").writeText("""
            #!/usr/bin/env python3
            # -*- coding: utf-8 -*-

            ${"\"\"\""}
            Hello 模块
            ${"\"\"\""}


            def say_hello(name: str) -> None:
                ${"\"\"\""}打印欢迎信息${"\"\"\""}
                print(f"👋 你好，{name}！")
                print("欢迎使用 灵码 创建的 Python 项目")


            def add(a: int, b: int) -> int:
                ${"\"\"\""}加法工具函数${"\"\"\""}
                return a + b
        """.trimIndent())

        File(folder, "README.md").writeText("""
            # $name

            Python 项目，使用 灵码 创建。

            ## 文件结构
            ```
            .
            ├── main.py
            └── $pkgName/
                ├── __init__.py
                └── hello.py
            ```

            ## 运行方式
            ```bash
            python main.py
            ```
        """.trimIndent())
    }

    /**
     * Creates include as an empty directory so that the include_directories entry in
     * CMakeLists.txt points to a path that exists.
     */
    private fun generateCppProject(folder: File, name: String) {
        val src = File(folder, "src")
        src.mkdir()
        val include = File(folder, "include")
        include.mkdir()

        File(src, "main.cpp").writeText("""
            #include <iostream>
            #include <string>

            using namespace std;

            int main() {
                cout << "================================" << endl;
                cout << "  $name" << endl;
                cout << "================================" << endl;
                cout << "欢迎使用 灵码 创建的 C++ 项目" << endl;
                cout << "================================" << endl;
                return 0;
            }
        """.trimIndent())

        // The name with each character that a CMake target may not hold (a space, for one) turned
        // into an underscore is both the CMake project name and the executable target, so "My App"
        // gives My_App and the README's ./$target runs the built target.
        val target = name.replace(Regex("[^A-Za-z0-9_.+-]"), "_")
        File(folder, "CMakeLists.txt").writeText("""
            cmake_minimum_required(VERSION 3.10)
            project($target)

            set(CMAKE_CXX_STANDARD 17)

            include_directories(include)

            add_executable($target src/main.cpp)
        """.trimIndent())

        File(folder, "README.md").writeText("""
            # $name

            C++ 项目，使用 灵码 创建。

            ## 文件结构
            ```
            .
            ├── CMakeLists.txt
            ├── include/
            └── src/
                └── main.cpp
            ```

            ## 编译方式
            ```bash
            mkdir build && cd build
            cmake ..
            make
            ./$target
            ```
        """.trimIndent())
    }

    private fun generateJavaScriptProject(folder: File, name: String) {
        // Lowercases the name and turns spaces into hyphens, so "My App" becomes my-app in
        // package.json.
        val pkgName = name.lowercase().replace(" ", "-")

        File(folder, "package.json").writeText("""
            {
              "name": "$pkgName",
              "version": "1.0.0",
              "description": "$name - 使用 灵码 创建",
              "main": "index.js",
              "scripts": {
                "start": "node index.js",
                "dev": "node index.js"
              },
              "author": "",
              "license": "MIT"
            }
        """.trimIndent())

        // Built from ordinary string literals joined together, so the line breaks come from the \n
        // escapes, and the file ends right after main(); with no trailing newline. The project
        // name is placed inside a single-quoted JavaScript literal.
        File(folder, "index.js").writeText(
            "#!/usr/bin/env node\n\n" +
            "/**\n" +
            " * $name - 主程序\n" +
            " * 使用 灵码 创建\n" +
            " */\n\n" +
            "const os = require('os');\n\n" +
            "function main() {\n" +
            "    console.log('='.repeat(40));\n" +
            "    console.log('  ' + '$name');\n" +
            "    console.log('='.repeat(40));\n" +
            "    console.log('👋 欢迎使用 灵码 创建的 JavaScript 项目');\n" +
            "    console.log('💻 运行环境: Node.js ' + process.version);\n" +
            "    console.log('🖥️  操作系统: ' + os.platform() + ' ' + os.release());\n" +
            "    console.log('='.repeat(40));\n" +
            "}\n\n" +
            "main();"
        )

        File(folder, "README.md").writeText("""
            # $name

            JavaScript (Node.js) 项目，使用 灵码 创建。

            ## 文件结构
            ```
            .
            ├── package.json
            ├── index.js
            └── README.md
            ```

            ## 运行方式
            ```bash
            npm start
            # 或
            node index.js
            ```
        """.trimIndent())
    }

    private fun generateGoProject(folder: File, name: String) {
        // Lowercases the name and removes the spaces: "Hello World" becomes cmd/helloworld. The
        // same expression is repeated in go.mod and the README so the module name and paths match
        // this directory.
        val cmdDir = File(folder, "cmd/${name.lowercase().replace(" ", "")}")
        cmdDir.mkdirs()

        File(cmdDir, "main.go").writeText("""
            package main

            import (
                "fmt"
            )

            func main() {
                fmt.Println("================================")
                fmt.Println("  $name")
                fmt.Println("================================")
                fmt.Println("欢迎使用 灵码 创建的 Go 项目")
                fmt.Println("================================")
            }
        """.trimIndent())

        File(folder, "go.mod").writeText("""
            module ${name.lowercase().replace(" ", "")}

            go 1.21
        """.trimIndent())

        File(folder, "README.md").writeText("""
            # $name

            Go 项目，使用 灵码 创建。

            ## 文件结构
            ```
            .
            ├── cmd/${name.lowercase().replace(" ", "")}/
            │   └── main.go
            ├── go.mod
            └── README.md
            ```

            ## 编译与运行
            ```bash
            go mod tidy
            go run cmd/${name.lowercase().replace(" ", "")}/main.go
            ```
        """.trimIndent())
    }

    /**
     * Writes Cargo's default layout, src/main.rs beside Cargo.toml, so cargo run finds the binary
     * without any further settings.
     */
    private fun generateRustProject(folder: File, name: String) {
        val src = File(folder, "src")
        src.mkdir()

        File(src, "main.rs").writeText("""
            fn main() {
                println!("================================");
                println!("  $name");
                println!("================================");
                println!("欢迎使用 灵码 创建的 Rust 项目");
                println!("================================");
            }
        """.trimIndent())

        // The crate name lowercases the project name and turns spaces into hyphens, as the
        // JavaScript package name does.
        File(folder, "Cargo.toml").writeText("""
            [package]
            name = "${name.lowercase().replace(" ", "-")}"
            version = "1.0.0"
            edition = "2021"

            [dependencies]
        """.trimIndent())

        File(folder, "README.md").writeText("""
            # $name

            Rust 项目，使用 灵码 创建。

            ## 文件结构
            ```
            .
            ├── Cargo.toml
            └── src/
                └── main.rs
            ```

            ## 编译与运行
            ```bash
            cargo run
            ```
        """.trimIndent())
    }
}
