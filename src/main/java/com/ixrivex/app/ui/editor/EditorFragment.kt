/*
 * Lists the project folders kept under an app-private root in the files directory, with the most
 * recently opened first, and opens the editor, create, tools, share-space and config screens from
 * them. onViewCreated sets projectRoot, and that must happen before loadFileList, which rebuilds
 * the list after every resume, import, rename or delete. Opening a project records it through
 * RecentProjectsManager, whose timestamps drive both the sort order and the recent-time label.
 * Import copies a folder picked in the system picker into the root, asking first before it
 * overwrites anything. Search runs ProjectSearchHelper on a background thread and opens the editor
 * at a matching line.
 */
package com.ixrivex.app.ui.editor

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrivex.app.R
import com.ixrivex.app.databinding.FragmentEditorBinding
import com.ixrivex.app.ui.files.ProjectHistoryManager
import com.ixrivex.app.ui.project.CreateProjectActivity
import java.io.File

class EditorFragment : Fragment() {

    /**
     * Backing field for the view binding, non-null only between onCreateView and onDestroyView;
     * the binding getter throws outside that window.
     */
    private var _binding: FragmentEditorBinding? = null
    private val binding get() = _binding!!
    
    /**
     * Assigned in onViewCreated; reading it before that, as loadFileList does, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var projectRoot: File
    
    /**
     * Registered as a field initializer because Activity Result launchers must be registered
     * before the fragment is started. The callback gets null when the picker is cancelled, which
     * the let skips.
     */
    private val folderPickerLauncher: ActivityResultLauncher<Uri?> =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let {
            // 获取持久化权限
            requireContext().contentResolver.takePersistableUriPermission(
                it,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            
            // 获取文件夹路径
            val path = getPathFromUri(it)
            // A null path means the URI named no folder, so the import is dropped with a toast.
            if (path != null) {
                importProject(File(path))
            } else {
                Toast.makeText(requireContext(), "无法获取文件夹路径", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root view itself.
        _binding = FragmentEditorBinding.inflate(inflater, container, false)
        return binding.root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // 初始化项目目录（在应用内部存储）
        projectRoot = File(requireContext().filesDir, "灵码项目")
        // Must follow the projectRoot assignment; it loads the list once here, and onResume loads
        // it again.
        initProjectDirectory()
        
        // 设置点击事件 - 菜单按钮 = 创建项目
        binding.btnMenu.setOnClickListener {
            openCreateProject()
        }
        
        // 设置点击事件 - 更多按钮
        binding.btnMore.setOnClickListener {
            showMoreMenu()
        }
        
        // 设置导入按钮
        binding.btnImport.setOnClickListener {
            importProjectFromStorage()
        }
        
        // 设置搜索按钮
        binding.btnSearchProject.setOnClickListener {
            showProjectSearchDialog()
        }
        
        // 设置共享空间按钮
        binding.btnShareSpace.setOnClickListener {
            openShareSpace()
        }
    }
    
    /**
     * Picks up folders added or changed by the create, editor and config screens when the user
     * comes back.
     */
    override fun onResume() {
        super.onResume()
        // 每次回到页面时刷新文件列表
        loadFileList()
    }
    
    private fun initProjectDirectory() {
        // The sample is seeded only when the root is missing, so deleting the sample project later
        // does not bring it back while the root exists.
        if (!projectRoot.exists()) {
            projectRoot.mkdirs()
            Toast.makeText(requireContext(), "已创建项目目录", Toast.LENGTH_SHORT).show()
            
            // 创建示例项目
            createSampleProject()
        }
        loadFileList()
    }
    
    private fun createSampleProject() {
        // mkdir without parent creation is enough here because the root was created just before
        // this call.
        val demoProject = File(projectRoot, "示例项目")
        demoProject.mkdir()
        
        val mainFile = File(demoProject, "Main.kt")
        mainFile.writeText("""
            fun main() {
                println("Hello, 灵码!")
            }
        """.trimIndent())
        
        // 创建项目信息文件
        val infoFile = File(demoProject, ".project_info")
        // Uses the same "key: value" lines that ProjectAdapter reads with its 语言 and 包名 regexes,
        // so the sample row shows Kotlin and com.example.demo.
        infoFile.writeText("项目名称: 示例项目\n包名: com.example.demo\n语言: Kotlin\n作者: \n描述: ")
    }
    
    /**
     * Only direct subdirectories of the root count as projects; plain files are ignored, and a
     * null listFiles result gives an empty list.
     */
    private fun loadFileList() {
        // 只获取项目文件夹（灵码项目目录下的一级子目录）
        val projectFolders = projectRoot.listFiles()?.filter { it.isDirectory } ?: emptyList()
        
        // 加载最近打开的项目信息
        val recentProjectsManager = RecentProjectsManager(requireContext())
        // Folders with no recent entry get timestamp 0 and sort last; sortedByDescending is
        // stable, so those keep their listFiles order. For example, A opened at 200, B at 100 and
        // C never opened give A, B, C.
        val recentProjects = recentProjectsManager.loadProjects()
        
        // 按最近打开时间排序（最近打开的在前面）
        val sortedFolders = projectFolders.sortedByDescending { folder ->
            recentProjects.find { it.path == folder.absolutePath }?.timestamp ?: 0L
        }
        
        // A new adapter is built on every call, so each refresh rebinds every row. The click
        // records the project before opening it, so its new timestamp moves it to the top on the
        // next onResume.
        val adapter = ProjectAdapter(sortedFolders, recentProjects) { folder ->
            // 记录最近打开的项目
            recentProjectsManager.addProject(folder.absolutePath, folder.name)
            openProject(folder)
        }
        binding.fileRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.fileRecyclerView.adapter = adapter
        
        // 显示空状态
        if (sortedFolders.isEmpty()) {
            // Exactly one of the empty hint and the list is visible at a time.
            binding.emptyText.visibility = View.VISIBLE
            binding.fileRecyclerView.visibility = View.GONE
        } else {
            binding.emptyText.visibility = View.GONE
            binding.fileRecyclerView.visibility = View.VISIBLE
        }
    }
    
    private fun openProject(folder: File) {
        // 打开编辑器，传递项目路径
        val intent = Intent(requireContext(), EditorActivity::class.java)
        // The project_path extra carries the folder; openFileAndGoToLine puts a single file's path
        // under the same key.
        intent.putExtra("project_path", folder.absolutePath)
        startActivity(intent)
    }
    
    private fun openCreateProject() {
        // 打开创建项目页面
        val intent = Intent(requireContext(), CreateProjectActivity::class.java)
        startActivity(intent)
    }
    
    private fun showProjectSearchDialog() {
        // Inflated with a null parent because the dialog supplies its own container.
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_project_search, null)
        
        val etQuery = dialogView.findViewById<EditText>(R.id.etSearchQuery)
        val btnSearch = dialogView.findViewById<Button>(R.id.btnSearch)
        val rvResults = dialogView.findViewById<RecyclerView>(R.id.rvSearchResults)
        val tvResultCount = dialogView.findViewById<TextView>(R.id.tvResultCount)
        val cbCaseSensitive = dialogView.findViewById<CheckBox>(R.id.cbCaseSensitive)
        val cbRegex = dialogView.findViewById<CheckBox>(R.id.cbRegex)
        
        // The positive button has no listener, so pressing it only closes the dialog.
        val dialog = android.app.AlertDialog.Builder(requireContext())
            .setTitle("🔍 搜索项目")
            .setView(dialogView)
            .setPositiveButton("关闭", null)
            .create()
        
        rvResults.layoutManager = LinearLayoutManager(requireContext())
        
        // A local function that closes over the dialog views and is shared by the Enter key and
        // the button. Blank or whitespace-only queries are rejected before any thread starts, and
        // the button stays disabled until the results arrive.
        fun performSearch() {
            val query = etQuery.text.toString().trim()
            if (query.isEmpty()) {
                Toast.makeText(requireContext(), "请输入搜索关键词", Toast.LENGTH_SHORT).show()
                return
            }
            
            btnSearch.isEnabled = false
            btnSearch.text = "搜索中..."
            tvResultCount.text = "搜索中..."
            
            // 在后台线程执行搜索
            Thread {
                // Searches the whole projectRoot rather than one project, with the case and regex
                // options read from the checkboxes when the thread runs.
                val helper = ProjectSearchHelper()
                val results = helper.searchInProject(
                    projectRoot,
                    query,
                    cbCaseSensitive.isChecked,
                    cbRegex.isChecked
                )
                
                // activity is null once the fragment is detached, and then the results are
                // dropped.
                activity?.runOnUiThread {
                    // Picking a result closes the dialog before the editor is launched.
                    val adapter = SearchResultAdapter(results) { result ->
                        dialog.dismiss()
                        openFileAndGoToLine(result)
                    }
                    rvResults.adapter = adapter
                    
                    // The count shown is results.size.
                    tvResultCount.text = "找到 ${results.size} 个结果"
                    btnSearch.isEnabled = true
                    btnSearch.text = "搜索"
                }
            }.start()
        }
        
        // 支持Enter键搜索
        etQuery.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                // Only ACTION_DOWN triggers a search, so one Enter press runs it once; returning
                // true keeps the key event from being passed on.
                performSearch()
                true
            } else {
                false
            }
        }
        
        btnSearch.setOnClickListener { performSearch() }
        // The dialog is shown first, so the input is attached to a window when it asks for focus.
        dialog.show()
        
        // 自动聚焦到输入框
        etQuery.requestFocus()
    }
    
    private fun openFileAndGoToLine(result: ProjectSearchHelper.SearchResult) {
        // 打开编辑器并定位到指定行
        val intent = Intent(requireContext(), EditorActivity::class.java)
        // Sends the matched file's path under project_path together with the line to jump to.
        intent.putExtra("project_path", result.file.absolutePath)
        intent.putExtra("target_line", result.lineNumber)
        startActivity(intent)
    }
    
    private fun importProjectFromStorage() {
        // 打开文件夹选择器
        folderPickerLauncher.launch(null)
    }
    
    private fun importProject(sourceDir: File) {
        // Rejects a path that does not resolve to an existing directory on the file system.
        if (!sourceDir.exists() || !sourceDir.isDirectory) {
            Toast.makeText(requireContext(), "选择的不是有效文件夹", Toast.LENGTH_SHORT).show()
            return
        }
        
        // The copy keeps the source folder's name, so two sources with the same name map to the
        // same target.
        val targetDir = File(projectRoot, sourceDir.name)
        if (targetDir.exists()) {
            AlertDialog.Builder(requireContext())
                .setTitle("项目已存在")
                .setMessage("项目「${sourceDir.name}」已存在，是否覆盖？")
                .setPositiveButton("覆盖") { _, _ ->
                    targetDir.deleteRecursively()
                    // The old copy is deleted entirely first, so files that exist only in the old
                    // copy do not survive the overwrite.
                    copyProject(sourceDir, targetDir)
                }
                .setNegativeButton("取消", null)
                .show()
        } else {
            copyProject(sourceDir, targetDir)
        }
    }
    
    /**
     * Recursive, and each call lists its own directory. loadFileList and the success toast run
     * once, in the top call, after the whole copy. An exception in a nested call is passed up to
     * the top call, which stops the copy and shows the failure.
     */
    private fun copyProject(source: File, target: File, top: Boolean = true) {
        try {
            target.mkdirs()
            source.listFiles()?.forEach { file ->
                if (file.isDirectory) {
                    copyProject(file, File(target, file.name), false)
                } else {
                    // overwrite = true replaces any file of the same name already in the target.
                    file.copyTo(File(target, file.name), overwrite = true)
                }
            }
            if (!top) return
            loadFileList()
            Toast.makeText(requireContext(), "项目「${source.name}」导入成功！", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            if (!top) throw e
            Toast.makeText(requireContext(), "导入失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 从URI获取路径
     */
    private fun getPathFromUri(uri: Uri): String? {
        // The picker's tree URI names the folder by its document id "volume:relative path", such
        // as "primary:Demo" for the Demo folder of the shared storage, which maps to
        // <external storage>/Demo. Null when the URI is not a tree URI.
        return try {
            val docId = DocumentsContract.getTreeDocumentId(uri)
            File(Environment.getExternalStorageDirectory(), docId.substringAfter(":")).path
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    
    private fun openShareSpace() {
        val intent = Intent(requireContext(), ShareSpaceActivity::class.java)
        startActivity(intent)
    }
    
    private fun showMoreMenu() {
        // 打开工具页面
        val intent = Intent(requireContext(), ToolsActivity::class.java)
        startActivity(intent)
    }
    
    /**
     * Empty or unchanged names do nothing. renameTo reports failure by returning false rather than
     * throwing, which shows the failure toast and leaves the list as it was.
     */
    private fun renameProject(folder: File) {
        val input = EditText(requireContext())
        input.setText(folder.name)
        
        AlertDialog.Builder(requireContext())
            .setTitle("重命名项目")
            .setView(input)
            .setPositiveButton("确定") { _, _ ->
                val newName = input.text.toString().trim()
                if (newName.isNotEmpty() && newName != folder.name) {
                    // The new folder stays in the same parent, so the project remains under
                    // projectRoot.
                    val newFolder = File(folder.parent, newName)
                    if (folder.renameTo(newFolder)) {
                        ProjectHistoryManager(requireContext()).addHistory(ProjectHistoryManager.ActionType.RENAME, folder.absolutePath, "→ $newName")
                        loadFileList()
                        Toast.makeText(requireContext(), "已重命名为: $newName", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(requireContext(), "重命名失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    private fun editProjectConfig(folder: File) {
        // 打开项目配置页面
        val intent = Intent(requireContext(), ProjectConfigActivity::class.java)
        intent.putExtra("project_path", folder.absolutePath)
        startActivity(intent)
    }
    
    private fun deleteProject(folder: File) {
        AlertDialog.Builder(requireContext())
            .setTitle("删除项目")
            .setMessage("确定要删除项目「${folder.name}」吗？\n此操作不可恢复！")
            .setPositiveButton("删除") { _, _ ->
                val success = folder.deleteRecursively()
                if (success) {
                    ProjectHistoryManager(requireContext()).addHistory(ProjectHistoryManager.ActionType.DELETE, folder.absolutePath)
                    loadFileList()
                    Toast.makeText(requireContext(), "已删除项目", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(requireContext(), "删除失败", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    private fun copyProjectPath(folder: File) {
        // Copies the absolute path as plain text labelled 项目路径 and echoes it in a long toast.
        val clipboard = requireContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("项目路径", folder.absolutePath)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(requireContext(), "已复制路径: ${folder.absolutePath}", Toast.LENGTH_LONG).show()
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding stops the fragment from holding the destroyed view tree.
        _binding = null
    }
    
    /**
     * Binds one row per project folder. recentProjects supplies the last-opened time, and the
     * language and package are read again from each folder's .project_info on every bind.
     */
    inner class ProjectAdapter(
        private val projects: List<File>,
        private val recentProjects: List<RecentProjectsManager.RecentEntry> = emptyList(),
        private val onItemClick: (File) -> Unit
    ) : androidx.recyclerview.widget.RecyclerView.Adapter<ProjectAdapter.ViewHolder>() {
        
        inner class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
            val tvProjectName: TextView = itemView.findViewById(R.id.tvProjectName)
            val tvLanguage: TextView = itemView.findViewById(R.id.tvLanguage)
            val tvPackage: TextView = itemView.findViewById(R.id.tvPackage)
            val tvRecentTime: TextView = itemView.findViewById(R.id.tvRecentTime)
        }
        
        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_project, parent, false)
            return ViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Matching is by absolute path, the same key that addProject records.
            val folder = projects[position]
            
            // 精确匹配到对应的项目记录
            val recentProject = recentProjects.find { it.path == folder.absolutePath }
            
            // 项目名称
            holder.tvProjectName.text = folder.name
            
            // 最近打开时间
            if (recentProject != null) {
                holder.tvRecentTime.text = "最近打开: ${recentProject.getFormattedTime()}"
                holder.tvRecentTime.visibility = View.VISIBLE
            } else {
                holder.tvRecentTime.visibility = View.GONE
            }
            
            // 从配置文件读取语言和包名
            val infoFile = File(folder, ".project_info")
            // The default 未知 is not a key of languageColors, so a missing file or line falls back
            // to the Unknown colour.
            var language = "未知"
            var packageName = ""
            
            if (infoFile.exists()) {
                try {
                    val content = infoFile.readText()
                    // Each regex takes the rest of the line after "key: " because . does not match
                    // a newline, and find returns the first occurrence. For the line "语言: Kotlin"
                    // the group is Kotlin.
                    val langMatch = Regex("语言: (.+)").find(content)
                    if (langMatch != null) {
                        language = langMatch.groupValues[1].trim()
                    }
                    val pkgMatch = Regex("包名: (.+)").find(content)
                    if (pkgMatch != null) {
                        packageName = pkgMatch.groupValues[1].trim()
                    }
                } catch (e: Exception) {
                    // 读取失败使用默认值
                }
            }
            
            // 根据语言设置标签颜色
            val languageColors = mapOf(
                "HTML" to 0xFFE44D26.toInt(),
                "CSS" to 0xFF2965F1.toInt(),
                "JavaScript" to 0xFFF7DF1E.toInt(),
                "Kotlin" to 0xFF7F52FF.toInt(),
                "Java" to 0xFF007396.toInt(),
                "Python" to 0xFF3776AB.toInt(),
                "Go" to 0xFF00ADD8.toInt(),
                "Rust" to 0xFFDEA584.toInt(),
                "C++" to 0xFF00599C.toInt(),
                "PHP" to 0xFF777BB4.toInt(),
                "Ruby" to 0xFFCC342D.toInt(),
                "Swift" to 0xFFFA7343.toInt(),
                "Unknown" to 0xFF666666.toInt()
            )
            
            // The lookup is exact and case-sensitive, so "kotlin" gets the Unknown colour.
            val color = languageColors[language] ?: languageColors["Unknown"]!!
            holder.tvLanguage.text = language
            holder.tvLanguage.setBackgroundColor(color)
            
            // 显示实际包名
            holder.tvPackage.text = if (packageName.isNotEmpty()) {
                packageName
            } else {
                // 如果没有配置包名，显示文件路径
                "位置: ${folder.absolutePath}"
            }
            
            // Listeners are set again on every bind because holders are recycled across folders.
            holder.itemView.setOnClickListener {
                onItemClick(folder)
            }
            
            // 长按显示上下文菜单
            holder.itemView.setOnLongClickListener {
                // The when below dispatches on the label text, so every string here must match one
                // branch exactly.
                val options = listOf("重命名", "修改配置", "复制路径", "删除")
                
                val dialog = android.app.AlertDialog.Builder(holder.itemView.context)
                    .setTitle(folder.name)
                    .setItems(options.toTypedArray()) { _, which ->
                        when (options[which]) {
                            "重命名" -> renameProject(folder)
                            "修改配置" -> editProjectConfig(folder)
                            "复制路径" -> copyProjectPath(folder)
                            "删除" -> deleteProject(folder)
                        }
                    }
                dialog.show()
                // Returning true consumes the long press, so no normal click follows it.
                true
            }
        }
        
        override fun getItemCount() = projects.size
    }
    
    /**
     * Shows the file name, line number and line content for each search hit; the click callback
     * comes from performSearch.
     */
    inner class SearchResultAdapter(
        private val results: List<ProjectSearchHelper.SearchResult>,
        private val onItemClick: (ProjectSearchHelper.SearchResult) -> Unit
    ) : androidx.recyclerview.widget.RecyclerView.Adapter<SearchResultAdapter.ViewHolder>() {
        
        inner class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
            val tvFileName: TextView = itemView.findViewById(R.id.tvFileName)
            val tvLineNumber: TextView = itemView.findViewById(R.id.tvLineNumber)
            val tvContent: TextView = itemView.findViewById(R.id.tvContent)
        }
        
        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_result, parent, false)
            return ViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val result = results[position]
            
            holder.tvFileName.text = result.file.name
            // lineNumber is shown as stored and is passed on unchanged as target_line.
            holder.tvLineNumber.text = "行 ${result.lineNumber}"
            holder.tvContent.text = result.content
            
            holder.itemView.setOnClickListener {
                onItemClick(result)
            }
        }
        
        override fun getItemCount() = results.size
    }
}
