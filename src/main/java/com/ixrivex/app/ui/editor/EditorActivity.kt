/*
 * The code editor for one project: a file tree in a slide-in panel, a row of file tabs, the
 * EditorView with the symbol bar under it, and toolbar buttons for undo/redo, find and replace,
 * run, share and package. project_path is a project folder or a single file; file_path and
 * target_line or line_number name the file and the 1-based line to show. The open file is saved
 * when its tab loses the editor, when the screen pauses and from the toolbar menu, and each save
 * that changed the text is recorded as an edit in ProjectHistoryManager.
 */
package com.ixrivex.app.ui.editor

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrivex.app.R
import com.ixrivex.app.databinding.ActivityEditorBinding
import com.ixrivex.app.databinding.DialogSearchBinding
import com.ixrivex.app.databinding.DialogShareOptionsBinding
import com.ixrivex.app.databinding.LayoutSymbolsBinding
import com.ixrivex.app.ui.files.ProjectHistoryManager
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Several parts share this state: the tab callbacks, the text-change callback, the tree adapter
 * and the companion helpers. currentFile and savedText describe the open file, and the two stacks
 * hold its edit history.
 */
class EditorActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEditorBinding
    private lateinit var projectRoot: File
    private lateinit var tabManager: TabManager
    private lateinit var searchController: SearchController
    /**
     * Reads treeItems and expandedDirs directly, and every change to treeItems is followed by
     * notifyDataSetChanged.
     */
    private val treeAdapter = FileTreeAdapter()

    // 文件树当前显示的行（文件, 缩进层级）与已展开的目录
    private val treeItems = mutableListOf<Pair<File, Int>>()
    /**
     * Keys are absolute paths. resetFileTree and filterFileTree leave the set alone, so a rebuild
     * after filtering or refreshing reopens the same folders.
     */
    private val expandedDirs = mutableSetOf<String>()

    // 当前打开的文件与它上次保存的内容
    private var currentFile: File? = null
    /**
     * Text last read from or written to currentFile. saveCurrentFile writes and records history
     * only when the editor text differs from it.
     */
    private var savedText = ""

    // 撤销/重做：每次编辑前的文本快照；restoring 时的改动不记入历史
    private val undoStack = ArrayList<String>()
    private val redoStack = ArrayList<String>()
    /**
     * Text as of the last change callback. It is the snapshot pushed when the next edit arrives,
     * and undo and redo push it onto the opposite stack.
     */
    private var lastText = ""
    private var restoring = false

    // 上次文件搜索的结果与关键词，搜索对话框的历史按钮显示它们
    private var lastResults: List<File> = emptyList()
    private var lastQuery = ""

    /**
     * Registered in a field initializer because launchers must exist before the activity starts. A
     * cancelled picker delivers null, and then nothing is imported.
     */
    private val importLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { importFile(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditorBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // project_path 是项目目录或单个文件；file_path 给出时打开它
        val projectPath = File(intent.getStringExtra("project_path") ?: "")
        // file_path takes priority. Without it, projectPath is opened only when it is itself a
        // file, so a folder path opens nothing.
        val target = intent.getStringExtra("file_path")?.let { File(it) } ?: projectPath.takeIf { it.isFile }
        // line_number is read first, with target_line as its default; a value of 0 or less means
        // no jump.
        val line = intent.getIntExtra("line_number", intent.getIntExtra("target_line", 0))
        // A missing extra becomes File(""), which does not exist, so the screen closes here before
        // any lateinit field is set.
        if (!projectPath.exists()) {
            Toast.makeText(this, "项目不存在", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // 项目根目录：文件所属的灵码项目文件夹，不在其中时取传入的目录
        val projectsDir = File(filesDir, "灵码项目").absolutePath
        // Walks from the target up through its parents, starting with the target itself, and stops
        // at the first one whose parent is the projects folder. For projects/demo/src/main.py that
        // is demo. A path outside that folder exhausts the sequence, and the fallback applies.
        projectRoot = generateSequence(target ?: projectPath) { it.parentFile }
            .firstOrNull { it.parentFile?.absolutePath == projectsDir }
            ?: if (projectPath.isFile) projectPath.parentFile!! else projectPath

        // 应用设置页保存的编辑器设置
        val prefs = getSharedPreferences("editor_settings", MODE_PRIVATE)
        binding.editorView.setFontSize(prefs.getFloat("font_size", 14f))
        binding.editorView.setDarkTheme(prefs.getBoolean("dark_theme", true))

        // setupFileTree needs projectRoot for its first tree build, and openFile below needs the
        // tabManager that setupEditor creates.
        setupToolbar()
        setupFileTree()
        setupEditor()

        if (target != null) {
            openFile(target)
            // goToLine reads the editor's text, so it relies on openFile having loaded the file by
            // the time it returns.
            if (line > 0) goToLine(line)
        }
        binding.fileTreeOverlay.visibility = if (target == null) View.VISIBLE else View.GONE
    }

    override fun onPause() {
        super.onPause()
        saveCurrentFile()
    }

    private fun setupToolbar() {
        binding.toolbar.title = projectRoot.name
        binding.toolbar.setNavigationOnClickListener { binding.fileTreeOverlay.visibility = View.VISIBLE }
        // With no open file, requireFile shows its toast and yields null, so nothing is saved and
        // no success toast appears.
        binding.toolbar.menu.add("保存").setOnMenuItemClickListener {
            if (requireFile() != null) {
                saveCurrentFile()
                showToast("✅ 已保存")
            }
            true
        }
        binding.toolbar.menu.add("在文件中搜索").setOnMenuItemClickListener { showSearchDialog(); true }
        binding.toolbar.menu.add("格式化代码").setOnMenuItemClickListener {
            // Replaces the whole text through setCode. restoring stays false and savedText is
            // untouched, so the formatted code counts as an unsaved change that the next save
            // writes.
            requireFile()?.let { binding.editorView.setCode(CodeFormatter.format(binding.editorView.getCode(), it.extension), it.extension) }
            true
        }

        binding.btnUndo.setOnClickListener { undo() }
        binding.btnRedo.setOnClickListener { redo() }
        binding.btnSearch.setOnClickListener { searchController.toggle() }
        binding.btnRun.setOnClickListener {
            val file = requireFile() ?: return@setOnClickListener
            // Saved first, so the file at the passed path holds the editor's current text.
            saveCurrentFile()
            val intent = Intent(this, RunOutputActivity::class.java)
            intent.putExtra("file_path", file.absolutePath)
            intent.putExtra("language", file.extension)
            startActivity(intent)
        }
        binding.btnShare.setOnClickListener { showShareOptions() }
        binding.btnPackage.setOnClickListener { showPackageOptions() }
    }

    private fun setupFileTree() {
        binding.fileTreeRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.fileTreeRecyclerView.adapter = treeAdapter
        binding.etFileSearch.addTextChangedListener(FileTreeSearchWatcher(binding.btnClearFileSearch, this))
        // 清空输入框后由 FileTreeSearchWatcher 隐藏按钮并恢复文件树
        binding.btnClearFileSearch.setOnClickListener { binding.etFileSearch.setText("") }
        binding.btnNewFile.setOnClickListener { showCreateDialog(false) }
        binding.btnNewFolder.setOnClickListener { showCreateDialog(true) }
        binding.btnImportFile.setOnClickListener { importLauncher.launch("*/*") }
        binding.btnTreePackage.setOnClickListener { showPackageOptions() }
        binding.swipeRefresh.setOnRefreshListener { resetFileTree() }
        binding.btnCloseTree.setOnClickListener { binding.fileTreeOverlay.visibility = View.GONE }
        binding.fileTreeOverlayMask.setOnClickListener { binding.fileTreeOverlay.visibility = View.GONE }
        resetFileTree()
    }

    private fun setupEditor() {
        // 切换标签前先保存离开的文件
        tabManager = TabManager(binding.tabContainer, { file ->
            if (file != currentFile) {
                saveCurrentFile()
                loadFile(file)
            }
        }, { file ->
            if (file == currentFile) {
                // Closing the open file saves it and clears currentFile. If other tabs remain, the
                // editor keeps showing the old text until a tab is selected, and saves do nothing
                // until then.
                saveCurrentFile()
                currentFile = null
                if (tabManager.size() == 0) loadFile(null)
            }
        })

        // Every change whose text differs from lastText pushes lastText, the text before the edit.
        // Typing "a" then "b" into an empty file pushes "" and then "a".
        binding.editorView.onTextChanged = { text ->
            if (!restoring && text != lastText) {
                undoStack.add(lastText)
                // Caps the history at 100 snapshots: the 101st push drops the oldest one at index
                // 0.
                if (undoStack.size > 100) undoStack.removeAt(0)
                redoStack.clear()
            }
            lastText = text
        }

        val bar = binding.searchBar
        searchController = SearchController(
            binding.editorView.getEditText(), bar.root, bar.etSearch, bar.etReplace, bar.tvMatchCount,
            bar.btnPrev, bar.btnNext, bar.btnCloseSearch, bar.btnReplace, bar.btnReplaceAll,
            bar.btnToggleReplace, bar.layoutReplace, bar.cbMatchCase, bar.cbRegex
        )

        // 符号栏放在编辑器下方，点击把符号插入光标处
        val symbols = LayoutSymbolsBinding.inflate(layoutInflater)
        (binding.editorView.parent as ViewGroup).let { it.addView(symbols.root, it.indexOfChild(binding.editorView) + 1) }
        // Every child of symbolsContainer is cast to TextView, so that container may hold only
        // TextViews. A tap inserts the symbol at selectionStart and does not remove any selected
        // text.
        for (i in 0 until symbols.symbolsContainer.childCount) {
            val symbol = symbols.symbolsContainer.getChildAt(i) as TextView
            symbol.setOnClickListener {
                val edit = binding.editorView.getEditText()
                edit.text.insert(edit.selectionStart, symbol.text)
            }
        }
    }

    // ===== 文件树 =====

    fun resetFileTree() {
        treeItems.clear()
        buildFileTree(projectRoot, 0)
        treeAdapter.notifyDataSetChanged()
        binding.swipeRefresh.isRefreshing = false
    }

    /**
     * Lists every match at any depth as a flat list at depth 0, so filtered rows carry no
     * indentation. expandedDirs is kept for when the full tree returns.
     */
    fun filterFileTree(query: String) {
        treeItems.clear()
        searchFilesRecursive(projectRoot, query).forEach { treeItems.add(it to 0) }
        treeAdapter.notifyDataSetChanged()
    }

    private fun buildFileTree(dir: File, depth: Int) {
        // 目录在前，同类按名称排序；展开的目录紧跟它的子项
        dir.listFiles()?.sortedWith(compareBy<File> { it.isFile }.then(BuildFileTreeComparator()))?.forEach {
            treeItems.add(it to depth)
            // Children follow their folder directly at depth plus one, and onBindViewHolder turns
            // that depth into indentation.
            if (it.isDirectory && it.absolutePath in expandedDirs) buildFileTree(it, depth + 1)
        }
    }

    /**
     * walk yields dir itself first, so it is filtered out. Matching is a case-insensitive
     * substring test, so an empty query matches every entry.
     */
    private fun searchFilesRecursive(dir: File, query: String): List<File> =
        dir.walk().filter { it != dir && it.name.contains(query, ignoreCase = true) }
            .sortedWith(SearchFilesRecursiveComparator()).toList()

    private fun toggleDir(dir: File) {
        // remove returns false when the path was absent, and then it is added, so one call toggles
        // the folder.
        if (!expandedDirs.remove(dir.absolutePath)) expandedDirs.add(dir.absolutePath)
        // 过滤中点目录时清空过滤框，由 FileTreeSearchWatcher 恢复完整的树
        if (binding.etFileSearch.text.isNotEmpty()) binding.etFileSearch.setText("") else resetFileTree()
    }

    private fun showCreateDialog(isFolder: Boolean) {
        val input = EditText(this).apply { hint = if (isFolder) "文件夹名称" else "文件名称（如 main.py）" }
        AlertDialog.Builder(this)
            .setTitle(if (isFolder) "新建文件夹" else "新建文件")
            .setView(input)
            .setPositiveButton("创建") { _, _ ->
                val name = input.text.toString().trim()
                // A name containing slashes builds a nested path: "src/main.py" becomes
                // projectRoot/src/main.py, and mkdirs below creates src.
                val file = File(projectRoot, name)
                when {
                    // Checked before exists, so an empty name gets its own message.
                    name.isEmpty() -> showToast("名称不能为空")
                    file.exists() -> showToast("已存在同名文件")
                    isFolder -> { file.mkdirs(); resetFileTree() }
                    else -> { file.parentFile?.mkdirs(); file.createNewFile(); resetFileTree(); openFile(file) }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The name comes from DISPLAY_NAME, then from the URI's last path segment. With neither, the
     * import stops without a message.
     */
    private fun importFile(uri: Uri) {
        // 文件名取选择器给出的显示名，复制到项目根目录
        val name = contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) else null
        } ?: uri.lastPathSegment ?: return
        try {
            // outputStream truncates, so an existing file of the same name in the root is replaced
            // by the import.
            contentResolver.openInputStream(uri)?.use { input ->
                File(projectRoot, name).outputStream().use { input.copyTo(it) }
            }
            resetFileTree()
            showToast("已导入: $name")
        } catch (e: Exception) {
            showToast("导入失败: ${e.message}")
        }
    }

    // ===== 编辑 =====

    fun openFile(file: File) {
        // 已打开的文件只切换到它的标签
        tabManager.addTab(file)
    }

    /**
     * Null clears the editor and uses plain text mode. restoring wraps setCode so that loading
     * never becomes an undo step, and clearing both stacks keeps history from spanning two files.
     */
    private fun loadFile(file: File?) {
        currentFile = file
        savedText = file?.readText() ?: ""
        restoring = true
        binding.editorView.setCode(savedText, file?.extension ?: "text")
        restoring = false
        undoStack.clear()
        redoStack.clear()
        binding.tvFilePath.text = file?.absolutePath ?: ""
    }

    private fun saveCurrentFile() {
        // Returns early when no file is open or the text is unchanged, so only real writes add an
        // EDIT entry to ProjectHistoryManager.
        val file = currentFile ?: return
        val code = binding.editorView.getCode()
        if (code == savedText) return
        file.writeText(code)
        savedText = code
        ProjectHistoryManager(this).addHistory(ProjectHistoryManager.ActionType.EDIT, file.absolutePath)
    }

    private fun goToLine(line: Int) {
        val code = binding.editorView.getCode()
        val offset = code.split("\n").take(line - 1).sumOf { it.length + 1 }.coerceAtMost(code.length)
        val edit = binding.editorView.getEditText()
        edit.requestFocus()
        edit.setSelection(offset)
    }

    private fun undo() {
        if (undoStack.isEmpty()) {
            showToast("没有可撤销的操作")
            return
        }
        // The text on screen goes onto the redo stack before the last snapshot replaces it. After
        // typing "a" then "b", undo shows "a" and leaves "ab" for redo.
        redoStack.add(lastText)
        restoreText(undoStack.removeAt(undoStack.size - 1))
    }

    private fun redo() {
        if (redoStack.isEmpty()) {
            showToast("没有可重做的操作")
            return
        }
        // Mirror of undo: the current text goes back onto undoStack, so an undo right after a redo
        // returns to the same snapshot.
        undoStack.add(lastText)
        restoreText(redoStack.removeAt(redoStack.size - 1))
    }

    /**
     * restoring keeps the setText change out of undoStack and leaves redoStack intact, while the
     * change callback still updates lastText. The cursor moves to the end.
     */
    private fun restoreText(text: String) {
        restoring = true
        binding.editorView.getEditText().setText(text)
        binding.editorView.getEditText().setSelection(text.length)
        restoring = false
    }

    fun highlightInEditor(query: String, caseSensitive: Boolean, useRegex: Boolean) {
        // show 会清空查找框，所以先打开查找栏再填入选项和关键词
        searchController.show()
        binding.searchBar.cbMatchCase.isChecked = caseSensitive
        binding.searchBar.cbRegex.isChecked = useRegex
        binding.searchBar.etSearch.setText(query)
    }

    // ===== 文件搜索 =====

    private fun showSearchDialog() {
        // lastResults and lastQuery are passed as they are now. A search run from this dialog
        // reassigns the fields but not the values these listeners already hold, so the history
        // button shows the search before it.
        val b = DialogSearchBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(this).setView(b.root).create()
        b.cbAdvancedSearch.setOnCheckedChangeListener { _, checked ->
            b.advancedPanel.visibility = if (checked) View.VISIBLE else View.GONE
        }
        b.btnSearchCancel.setOnClickListener { dialog.dismiss() }
        b.btnSearchConfirm.setOnClickListener(FormDialogClickListener(b.etSearchFileName, b.etContentSearch, this,
            lastResults, lastQuery, b.cbCaseSensitive, b.etSizeMin, b.etSizeMax, b.cbRegex, b.cbSearchSubdirectories, dialog))
        b.btnSearchHistory.setOnClickListener(FormViewClickListener(b.etSearchFileName, b.etContentSearch, this,
            lastResults, lastQuery, b.cbCaseSensitive, b.etSizeMin, b.etSizeMax, b.cbRegex, b.cbSearchSubdirectories, b.root))
        dialog.show()
    }

    /**
     * Scans the project on a background thread; sizes are in KB. Content matching goes through
     * ProjectSearchHelper, and an invalid regex matches nothing.
     */
    private fun performSearch(name: String, content: String, caseSensitive: Boolean, useRegex: Boolean,
                              subdirs: Boolean, minKb: Long?, maxKb: Long?) {
        val tvProgress = TextView(this).apply { setPadding(48, 32, 48, 32) }
        // Not cancelable, so it stays open until the search thread dismisses it.
        val progress = AlertDialog.Builder(this).setTitle("正在搜索...").setView(tvProgress).setCancelable(false).show()
        // Shared boxes: the search thread increments them, and each posted runnable reads them
        // when it runs, so the counts shown can be ahead of the file name beside them.
        val scanned = Ref.IntRef()
        val found = Ref.IntRef()
        Thread {
            // Content matches are collected once, up front. Null means there is no content
            // condition, and an exception from the helper yields an empty set.
            val contentHits = if (content.isEmpty()) null else try {
                ProjectSearchHelper().searchInProject(projectRoot, content, caseSensitive, useRegex).map { it.file }.toSet()
            } catch (e: Exception) {
                emptySet<File>()
            }
            // With subdirs, the walk covers the root and everything under it. Without it, only the
            // root's direct entries are checked, or none when listFiles returns null.
            val files = if (subdirs) projectRoot.walk() else projectRoot.listFiles().orEmpty().asSequence()
            val results = files.filter(PerformSearchFileFilter).filter { file ->
                scanned.element++
                val kb = file.length() / 1024
                val hit = file.name.contains(name, !caseSensitive) && (minKb == null || kb >= minKb) &&
                        (maxKb == null || kb <= maxKb) && (contentHits == null || file in contentHits)
                if (hit) found.element++
                runOnUiThread(DeferredUpdateRunnable(file, this, projectRoot, scanned, tvProgress, found, progress))
                hit
            }.toList()
            runOnUiThread {
                progress.dismiss()
                lastResults = results
                lastQuery = content.ifEmpty { name }
                if (results.isEmpty()) {
                    showToast("未找到匹配的文件")
                    return@runOnUiThread
                }
                val listView = ListView(this)
                val dialog = AlertDialog.Builder(this).setTitle("找到 ${results.size} 个文件").setView(listView)
                    .setNegativeButton("关闭", null).create()
                listView.adapter = SearchResultsAdapter(results, this, content.ifEmpty { null }, useRegex, caseSensitive, dialog)
                dialog.show()
            }
        }.start()
    }

    private fun searchInFiles(files: List<File>, query: String) {
        if (files.isEmpty()) {
            showToast("暂无搜索记录")
            return
        }
        AlertDialog.Builder(this)
            .setTitle("上次搜索: $query")
            .setMessage(files.joinToString("\n", transform = SearchInFilesMessageFormatter))
            .setPositiveButton("确定", null)
            .show()
    }

    // ===== 分享与打包 =====

    private fun showShareOptions() {
        val b = DialogShareOptionsBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(this).setView(b.root).create()
        b.llShareFile.setOnClickListener {
            dialog.dismiss()
            if (requireFile() == null) return@setOnClickListener
            val edit = binding.editorView.getEditText()
            // ShareHelper 用光标所在行的下标（从 0 开始）取行
            ShareHelper(this, { binding.editorView.getCode() }, { currentFile?.name ?: "" },
                { edit.selectionStart }, { edit.selectionEnd },
                { edit.text.substring(0, edit.selectionStart).count { it == '\n' } }).showShareDialog()
        }
        b.llShareProject.setOnClickListener {
            dialog.dismiss()
            saveCurrentFile()
            val exporter = ProjectExporter(this)
            // On failure, the second value is a message, and it is shown instead of being used as
            // a path.
            exporter.exportProject(projectRoot) { success, path ->
                if (success) exporter.shareZipFile(path) else showToast(path)
            }
        }
        b.btnShareCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun showPackageOptions() {
        saveCurrentFile()
        PackageManager(this).showPackageOptions(projectRoot, projectRoot.name) { result ->
            showToast(result.message)
        }
    }

    private fun requireFile(): File? {
        if (currentFile == null) showToast("请先打开文件")
        return currentFile
    }

    private fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Rows of the file tree: a tap expands or collapses a folder or opens a file, and a long press
     * opens a file in AceEditorActivity.
     */
    inner class FileTreeAdapter : RecyclerView.Adapter<FileTreeAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vIndent: View = itemView.findViewById(R.id.vIndent)
            val ivArrow: ImageView = itemView.findViewById(R.id.ivArrow)
            val ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)
            val tvName: TextView = itemView.findViewById(R.id.tvName)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_file_tree, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val (file, depth) = treeItems[position]
            val expanded = file.absolutePath in expandedDirs
            // 16 dp per level, converted to pixels: depth 2 at density 2.0 gives 64 px.
            holder.vIndent.layoutParams.width = (depth * 16 * resources.displayMetrics.density).toInt()
            holder.vIndent.requestLayout()
            // INVISIBLE rather than GONE keeps the arrow's space, so file names line up with
            // folder names at the same depth.
            holder.ivArrow.visibility = if (file.isDirectory) View.VISIBLE else View.INVISIBLE
            holder.ivArrow.setImageResource(if (expanded) R.drawable.ic_arrow_down else R.drawable.ic_arrow_right)
            holder.ivIcon.setImageResource(when {
                file.isFile -> R.drawable.ic_file
                expanded -> R.drawable.ic_folder_open
                else -> R.drawable.ic_folder_closed
            })
            holder.tvName.text = file.name

            holder.itemView.setOnClickListener {
                if (file.isDirectory) {
                    toggleDir(file)
                } else {
                    openFile(file)
                    binding.fileTreeOverlay.visibility = View.GONE
                }
            }
            holder.itemView.setOnLongClickListener {
                if (file.isFile) {
                    // Saves the open file first, so if it is the one long-pressed, the other
                    // editor gets its latest text.
                    saveCurrentFile()
                    startActivity(Intent(this@EditorActivity, AceEditorActivity::class.java).putExtra("file_path", file.absolutePath))
                }
                file.isFile
            }
        }

        override fun getItemCount() = treeItems.size
    }

    companion object {
        /**
         * The search dialog's history button: shows the files of the last search in files.
         */
        fun handleViewClick(fileNameInput: EditText, contentInput: EditText, activity: EditorActivity, lastResults: List<*>,
                            lastQuery: String, caseSensitiveCheckBox: CheckBox, minSizeInput: EditText, maxSizeInput: EditText,
                            regexCheckBox: CheckBox, subdirsCheckBox: CheckBox, rootView: View, view: View?) {
            // Only activity, lastResults and lastQuery decide the result. filterIsInstance keeps
            // just the File elements of the untyped list.
            activity.searchInFiles(lastResults.filterIsInstance<File>(), lastQuery)
        }

        /**
         * The search dialog's confirm button: inputs are file name, content, min and max size
         * (KB); check boxes are match case, regex and subdirectories.
         */
        fun handleDialogClick(fileNameInput: EditText, contentInput: EditText, activity: EditorActivity, lastResults: List<*>,
                              lastQuery: String, caseSensitiveCheckBox: CheckBox, minSizeInput: EditText, maxSizeInput: EditText,
                              regexCheckBox: CheckBox, subdirsCheckBox: CheckBox, dialog: AlertDialog, view: View?) {
            // The name is trimmed but the content is not, so leading or trailing spaces in the
            // content are part of the search.
            val name = fileNameInput.text.toString().trim()
            val content = contentInput.text.toString()
            if (name.isEmpty() && content.isEmpty()) {
                Toast.makeText(activity, "请输入文件名或搜索内容", Toast.LENGTH_SHORT).show()
                return
            }
            dialog.dismiss()
            // toLongOrNull turns a blank or non-numeric size into null, which means no bound on
            // that side.
            activity.performSearch(name, content, caseSensitiveCheckBox.isChecked, regexCheckBox.isChecked, subdirsCheckBox.isChecked,
                minSizeInput.text.toString().toLongOrNull(), maxSizeInput.text.toString().toLongOrNull())
        }

        /**
         * Progress of a search in files: counts scanned and found so far, and the file's path
         * under the project root. Updates that arrive after the dialog closed are dropped.
         */
        fun runDeferredUpdate(file: File, activity: EditorActivity, projectRoot: File, scanned: Ref.IntRef,
                              textView: TextView, found: Ref.IntRef, dialog: AlertDialog) {
            if (!dialog.isShowing) return
            textView.text = "已扫描 ${scanned.element} 个文件，找到 ${found.element} 个\n${file.relativeTo(projectRoot).path}"
        }
    }
}
