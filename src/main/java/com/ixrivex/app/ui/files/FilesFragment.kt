package com.ixrivex.app.ui.files

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixrivex.app.R
import com.ixrivex.app.databinding.FragmentFilesBinding

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * 文件资源管理器
 * 支持：文件整理、搜索、移动、多选、批量删除、可拖动排序、查看项目概览、导出 ZIP 分享
 */
class FilesFragment : Fragment() {

    /**
     * Backing field for the view binding. It is set in onCreateView and cleared in onDestroyView,
     * so reading binding outside that window fails on the !!.
     */
    private var _binding: FragmentFilesBinding? = null
    private val binding get() = _binding!!

    /**
     * Full listing of the directory being browsed, in saved order. Search results are derived from
     * it without changing it, and only loading or dragging replaces it.
     */
    private var currentFiles: List<File> = emptyList()
    /**
     * Null until onViewCreated sets it. Every reader falls back to the project folder under
     * filesDir when it is null.
     */
    private var currentDirectory: File? = null  // 当前浏览的目录
    /**
     * Shared selection state. The adapter receives a copy on each updateData, so a change here
     * shows only after the adapter is refreshed.
     */
    private val selectedFiles = mutableSetOf<File>()
    private var isMultiSelectMode = false
    private var fileAdapter: FileListAdapter? = null
    /**
     * Both managers are created in onViewCreated, and loadFiles calls orderManager, so nothing may
     * list files before that point.
     */
    private lateinit var orderManager: FileOrderManager
    private lateinit var historyManager: ProjectHistoryManager  // 修改历史管理器

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFilesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These must be created before loadFiles runs below, because loading applies the saved
        // order through orderManager.
        orderManager = FileOrderManager(requireContext())
        historyManager = ProjectHistoryManager(requireContext())  // 初始化修改历史管理器

        binding.fileRecyclerView.layoutManager = LinearLayoutManager(requireContext())

        // The adapter starts empty and loadFiles fills it. A tap toggles selection in multi-select
        // mode and otherwise opens the item, while a long press only starts multi-select when it
        // is not already active.
        fileAdapter = FileListAdapter(
            files = emptyList(),
            onItemClick = { file ->
                if (isMultiSelectMode) {
                    toggleSelection(file)
                } else {
                    showFileContent(file)
                }
            },
            onItemLongClick = { file ->
                if (!isMultiSelectMode) {
                    enterMultiSelectMode(file)
                }
            }
        )

        binding.fileRecyclerView.adapter = fileAdapter

        // The touch callback reads fileAdapter only at drag time, so attaching it here after the
        // adapter is set works.
        setupDragAndDrop()

        // 初始化当前目录为灵码项目根目录
        currentDirectory = File(requireContext().filesDir, "灵码项目")

        // currentDirectory is set first so the listing and the saved-order key use the same
        // absolute path.
        loadFiles()

        binding.searchFiles.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit re-filters currentFiles, and empty text restores the full list.
                filterFiles(s.toString())
            }
        })

        binding.btnDelete.setOnClickListener {
            performBatchDelete()
        }

        binding.btnMove.setOnClickListener {
            performBatchMove()
        }

        binding.selectModeText.setOnClickListener {
            if (isMultiSelectMode) exitMultiSelectMode()
        }

        binding.btnStats.setOnClickListener {
            val targetDir = currentDirectory
                ?: File(requireContext().filesDir, "灵码项目")
            // Statistics cover the directory currently browsed, not always the project root.
            StatsDialog(requireContext(), ProjectStatsHelper()).show(targetDir)
        }

        binding.btnExport.setOnClickListener {
            exportProject()
        }

        binding.btnHistory.setOnClickListener {
            HistoryDialog(requireContext(), historyManager).show()
        }

        // 点击标题返回上一级目录
        view.findViewById<View>(R.id.tvTitle).setOnClickListener { navigateUp() }
    }

    /**
     * Lists the directory, reorders it by the order saved for its absolute path, stores the result
     * in currentFiles and pushes it to the adapter. A missing directory gives an empty list and
     * the empty message.
     */
    private fun loadFiles() {
        val targetDir = currentDirectory
            ?: File(requireContext().filesDir, "灵码项目")

        val rawFiles = if (targetDir.exists()) {
            // listFiles returns null when the directory cannot be read, which is turned into an
            // empty list; only real directories and regular files are kept.
            targetDir.listFiles()?.filter { it.isDirectory || it.isFile } ?: emptyList()
        } else {
            emptyList()
        }

        // 按自定义顺序排序
        val sortedFiles = orderManager.applyOrder(rawFiles, targetDir.absolutePath)
        currentFiles = sortedFiles

        updateAdapter(sortedFiles)
        updateEmptyState()
    }

    /**
     * Matches a case-insensitive substring of the name, so "main" matches "Main.kt". currentFiles
     * is left untouched, so clearing the query brings back every entry in saved order.
     */
    private fun filterFiles(query: String) {
        if (query.isEmpty()) {
            updateAdapter(currentFiles)
            updateEmptyState()
        } else {
            val filtered = currentFiles.filter { it.name.contains(query, ignoreCase = true) }
            updateAdapter(filtered)
            
            // The empty text here depends on the filtered list, whereas updateEmptyState looks at
            // currentFiles, so a no-match search needs its own branch.
            if (filtered.isEmpty()) {
                binding.emptyText.visibility = View.VISIBLE
                binding.emptyText.text = "🔍 未找到 \"$query\""
                binding.fileRecyclerView.visibility = View.GONE
            } else {
                binding.emptyText.visibility = View.GONE
                binding.fileRecyclerView.visibility = View.VISIBLE
            }
        }
    }

    private fun updateAdapter(files: List<File>) {
        // The live selection set is passed in, and the adapter keeps its own copy.
        fileAdapter?.updateData(files, selectedFiles, isMultiSelectMode)
    }

    private fun updateEmptyState() {
        if (currentFiles.isEmpty()) {
            binding.emptyText.visibility = View.VISIBLE
            binding.emptyText.text = "📂 暂无文件"
            binding.fileRecyclerView.visibility = View.GONE
        } else {
            binding.emptyText.visibility = View.GONE
            binding.fileRecyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Starts a fresh selection, optionally holding the long-pressed file, so one long press
     * selects exactly that item.
     */
    private fun enterMultiSelectMode(initialFile: File? = null) {
        isMultiSelectMode = true
        selectedFiles.clear()
        initialFile?.let { selectedFiles.add(it) }
        updateUIForMultiSelect()
        // Only the pressed row is redrawn, in place, so a drag begun by the same long press keeps
        // its row.
        fileAdapter?.showSelection(selectedFiles, initialFile)
        showToast("长按文件切换选择，点击确认操作")
    }

    private fun exitMultiSelectMode() {
        isMultiSelectMode = false
        selectedFiles.clear()
        updateUIForMultiSelect()
        updateAdapter(fileAdapter?.getCurrentFiles() ?: currentFiles)
        showToast("已退出选择模式")
    }

    /**
     * Removing the last selected file leaves multi-select entirely, through the check at the end
     * of this method.
     */
    private fun toggleSelection(file: File) {
        if (selectedFiles.contains(file)) {
            selectedFiles.remove(file)
        } else {
            selectedFiles.add(file)
        }
        
        updateUIForMultiSelect()
        
        // 使用当前显示的文件列表，而不是 currentFiles
        val currentDisplayFiles = fileAdapter?.getCurrentFiles() ?: currentFiles
        fileAdapter?.updateData(currentDisplayFiles, selectedFiles, isMultiSelectMode)
        
        if (selectedFiles.isEmpty()) exitMultiSelectMode()
    }

    /**
     * The count label and batch action bar are shown only in multi-select mode, and the count text
     * is refreshed in either case.
     */
    private fun updateUIForMultiSelect() {
        if (isMultiSelectMode) {
            binding.selectModeText.visibility = View.VISIBLE
            binding.selectModeText.text = "✓ 已选 ${selectedFiles.size} 项"
            binding.batchActionBar.visibility = View.VISIBLE
            binding.selectedCountText.text = "已选 ${selectedFiles.size} 项"
        } else {
            binding.selectModeText.visibility = View.GONE
            binding.batchActionBar.visibility = View.GONE
        }
        binding.selectedCountText.text = "已选 ${selectedFiles.size} 项"
    }

    /**
     * Needs a non-empty selection. Nothing is deleted until the user confirms in the dialog.
     */
    private fun performBatchDelete() {
        if (selectedFiles.isEmpty()) {
            showToast("请先选择文件")
            return
        }

        AlertDialog.Builder(requireContext())
            .setTitle("确认删除")
            .setMessage("确定要删除选中的 ${selectedFiles.size} 个文件/文件夹吗？\n此操作不可恢复！")
            .setPositiveButton("删除") { _, _ ->
                var successCount = 0
                var failCount = 0
                val failedItems = mutableListOf<String>()

                // Iterates over a copy because exitMultiSelectMode later clears the live set.
                for (file in selectedFiles.toList()) {
                    try {
                        check(deleteRecursively(file))
                        historyManager.addHistory(ProjectHistoryManager.ActionType.DELETE, file.absolutePath)
                        successCount++
                    } catch (e: Exception) {
                        failCount++
                        failedItems.add(file.name)
                    }
                }

                // The selection is cleared before reloading so the new listing is not drawn with
                // stale check marks.
                exitMultiSelectMode()
                loadFiles()
                
                // With 3 successes and one failure on "a.txt", the message reads "已删除 3 项，1
                // 项失败：a.txt".
                val msg = buildString {
                    append("已删除 $successCount 项")
                    if (failCount > 0) append("，$failCount 项失败：${failedItems.joinToString()}")
                }
                showToast(msg)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // 先删除目录内容再删除目录本身，返回顶层删除结果
    private fun deleteRecursively(file: File): Boolean {
        // Children are deleted depth-first before the directory itself, since File.delete removes
        // only empty directories. The children's results are ignored, and only the top-level
        // delete result is returned.
        return if (file.isDirectory) {
            file.listFiles()?.forEach { deleteRecursively(it) }
            file.delete()
        } else {
            file.delete()
        }
    }

    private fun performBatchMove() {
        if (selectedFiles.isEmpty()) {
            showToast("请先选择文件")
            return
        }

        // The candidates are the current directory itself plus its direct subdirectories.
        val targetDirs = getAvailableDirectories()
        if (targetDirs.isEmpty()) {
            showToast("没有可移动的目标目录")
            return
        }

        // The dialog reports a position, which maps back into targetDirs by index.
        val dirNames = targetDirs.map { it.name }.toTypedArray()

        AlertDialog.Builder(requireContext())
            .setTitle("选择目标目录")
            .setItems(dirNames) { _, which ->
                val targetDir = targetDirs[which]
                
                if (targetDir == null) {
                    showToast("目标目录不存在")
                    return@setItems
                }

                var successCount = 0
                var failCount = 0

                for (file in selectedFiles.toList()) {
                    try {
                        // The file keeps its name in the destination. A name already taken there
                        // is not overwritten. renameTo reports most failures by returning false
                        // rather than throwing, so the taken name, the false result and an
                        // exception all count as failures.
                        val destFile = File(targetDir, file.name)
                        if (!destFile.exists() && file.renameTo(destFile)) {
                            successCount++
                            historyManager.addHistory(ProjectHistoryManager.ActionType.MOVE, file.absolutePath, "→ ${targetDir.name}")
                        } else failCount++
                    } catch (e: Exception) {
                        failCount++
                    }
                }

                exitMultiSelectMode()
                loadFiles()
                showToast("移动完成：成功 $successCount 项，失败 $failCount 项")
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Returns an empty list when the current directory is missing or is not a directory, and
     * performBatchMove then stops with a toast.
     */
    private fun getAvailableDirectories(): List<File> {
        val rootDir = currentDirectory ?: File(requireContext().filesDir, "灵码项目")
        val dirs = mutableListOf<File>()

        if (rootDir.exists() && rootDir.isDirectory) {
            dirs.add(rootDir)
            rootDir.listFiles()?.filter { it.isDirectory }?.forEach { dirs.add(it) }
        }

        return dirs
    }

    /**
     * A directory is opened in place by changing currentDirectory and reloading. A file shows at
     * most 200 characters, so a 500-character file shows its first 200 followed by "...". Read
     * errors become a toast.
     */
    private fun showFileContent(file: File) {
        try {
            if (file.isDirectory) {
                currentDirectory = file
                loadFiles()
                showToast("📁 进入 ${file.name}，点击标题返回")
            } else {
                // readText loads the whole file into memory before it is cut down for the preview.
                val content = file.readText()
                val preview = if (content.length > 200) content.substring(0, 200) + "..." else content
                AlertDialog.Builder(requireContext())
                    .setTitle("📄 ${file.name}")
                    .setMessage(preview)
                    .setPositiveButton("关闭", null)
                    .show()
            }
        } catch (e: Exception) {
            showToast("无法读取: ${e.message}")
        }
    }

    private fun navigateUp() {
        val parentDir = currentDirectory?.parentFile
        if (parentDir != null && parentDir.exists() && currentDirectory != File(requireContext().filesDir, "灵码项目")) {
            currentDirectory = parentDir
            loadFiles()
            showToast("📁 返回 ${parentDir.name}")
        } else {
            showToast("已在根目录")
        }
    }

    private fun showToast(msg: String) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * A long press drags rows up or down. Dragging is disabled in multi-select mode, and the new
     * order is saved when the drag ends.
     */
    private fun setupDragAndDrop() {
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
            
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                // 如果在多选模式，禁用拖动
                if (isMultiSelectMode) return 0
                
                val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
                return makeMovementFlags(dragFlags, 0)
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // Adapter positions can be negative while the layout is changing. Negative or
                // out-of-range positions abort the move.
                val adapter = fileAdapter ?: return false
                val fromPosition = viewHolder.adapterPosition
                val toPosition = target.adapterPosition

                if (fromPosition < 0 || toPosition < 0) return false
                if (fromPosition >= adapter.getFiles().size) return false
                if (toPosition >= adapter.getFiles().size) return false

                val fromFile = adapter.getFiles()[fromPosition]
                val toFile = adapter.getFiles()[toPosition]

                // Folders and files only swap with their own kind, so dragging cannot mix the two
                // groups.
                if (fromFile.isDirectory != toFile.isDirectory) return false

                // The two entries are swapped rather than shifted. Swapping positions 0 and 2 in
                // [A,B,C] gives [C,B,A].
                val updatedFiles = adapter.getFiles().toMutableList()
                val temp = updatedFiles[fromPosition]
                updatedFiles[fromPosition] = updatedFiles[toPosition]
                updatedFiles[toPosition] = temp

                // Only the two rows are moved, so the dragged row stays bound. Over a gap the target
                // also moves back into the dragged row's place.
                adapter.setFiles(updatedFiles)
                adapter.notifyItemMoved(fromPosition, toPosition)
                if (Math.abs(toPosition - fromPosition) > 1) adapter.notifyItemMoved(toPosition - Integer.signum(toPosition - fromPosition), fromPosition)
                // The same two entries swap in the full listing, so clearing a search keeps every
                // entry and the new arrangement.
                currentFiles = currentFiles.toMutableList().also { java.util.Collections.swap(it, it.indexOf(fromFile), it.indexOf(toFile)) }

                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                if (viewHolder != null) {
                    // Highlights the row while it is dragged, and clearView resets the highlight.
                    viewHolder.itemView.setBackgroundColor(Color.parseColor("#3300BCD4"))
                }
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT)
                // The order is persisted once, at the end of the drag, rather than on every step.
                saveCurrentOrder()
            }

            override fun isLongPressDragEnabled() = true
        })

        itemTouchHelper.attachToRecyclerView(binding.fileRecyclerView)
    }

    /**
     * Saves names, not File objects, under the directory's absolute path, which is the same key
     * loadFiles passes to applyOrder. It does nothing while currentDirectory is null.
     */
    private fun saveCurrentOrder() {
        val dirPath = currentDirectory?.absolutePath ?: return
        
        val fileNames = currentFiles.map { it.name }
        orderManager.saveOrder(dirPath, fileNames)
    }

    /**
     * 导出项目为 ZIP 文件并分享
     */
    private fun exportProject() {
        val projectDir = currentDirectory ?: File(requireContext().filesDir, "灵码项目")

        if (!projectDir.exists()) {
            showToast("项目目录不存在")
            return
        }

        // The yyyyMMdd_HHmmss pattern makes names unique only to the second, so two exports in the
        // same second share one name.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val zipFileName = "灵码项目_${timestamp}.zip"
        
        // The ZIP goes to the shared public Downloads directory, which is created if absent.
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (downloadDir != null && !downloadDir.exists()) {
            downloadDir.mkdirs()
        }

        val zipFile = File(downloadDir, zipFileName)

        showToast("正在导出项目...")

        // 在后台线程写入 ZIP
        Thread {
            try {
                // The archive is written on this background thread, and any exception lands in
                // the catch below. activity is null once the fragment is detached, and then the
                // result is not shown.
                zipDirectory(projectDir, zipFile)
                activity?.runOnUiThread {
                    showToast("✅ 导出成功: $zipFileName")
                    
                    AlertDialog.Builder(requireContext())
                        .setTitle("导出完成")
                        .setMessage("项目已导出为 ZIP 文件:\n${zipFile.absolutePath}\n\n是否分享此文件？")
                        .setPositiveButton("分享") { _, _ -> shareZipFile(zipFile) }
                        .setNegativeButton("关闭", null)
                        .show()
                }
                    
            } catch (e: Exception) {
                activity?.runOnUiThread { showToast("❌ 导出失败: ${e.message}") }
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Walks the tree top-down and writes each entry with a path relative to sourceDir, with
     * directories as trailing-slash entries. The root itself and any entry whose own name starts
     * with a dot are skipped, and the walk does not descend into a dot-named folder.
     */
    private fun zipDirectory(sourceDir: File, zipFile: File) {
        ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
            val basePath = sourceDir.absolutePath
            sourceDir.walkTopDown().onEnter { it == sourceDir || !it.name.startsWith(".") }.forEach { file ->
                val relativePath = file.absolutePath.removePrefix(basePath).trimStart(File.separatorChar)
                
                if (relativePath.isEmpty() || file.name.startsWith(".")) return@forEach

                if (file.isDirectory) {
                    zos.putNextEntry(ZipEntry("$relativePath/"))
                    zos.closeEntry()
                } else {
                    zos.putNextEntry(ZipEntry(relativePath))
                    file.inputStream().use { fis -> fis.copyTo(zos) }
                    zos.closeEntry()
                }
            }
        }
    }

    private fun shareZipFile(zipFile: File) {
        try {
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider". getUriForFile throws if the file lies outside that provider's
            // configured paths, and that exception is shown by the catch.
            val uri = FileProvider.getUriForFile(
                requireContext(),
                "${requireContext().packageName}.fileprovider",
                zipFile
            )

            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/zip"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the receiving app read the content URI without needing storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            startActivity(Intent.createChooser(intent, "分享项目导出文件"))

        } catch (e: Exception) {
            showToast("无法分享: ${e.message}")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not kept alive by the fragment.
        _binding = null
    }

    /**
     * Adapter over a list of files that holds its own copy of the selection and the mode flag.
     * updateData replaces all three at once and redraws every row.
     */
    inner class FileListAdapter(
        private var files: List<File>,
        private val onItemClick: (File) -> Unit,
        private val onItemLongClick: (File) -> Unit
    ) : RecyclerView.Adapter<FileListAdapter.ViewHolder>() {

        private var selectedSet: MutableSet<File> = mutableSetOf()
        private var multiSelectMode = false

        fun getFiles(): List<File> = files
        fun setFiles(files: List<File>) { this.files = files }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView: TextView = itemView.findViewById(android.R.id.text1)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Selected rows get a check prefix. Files above 1024 bytes show their size in KB by
            // integer division, so 3000 bytes shows "2KB", while exactly 1024 shows "1024B".
            val file = files[position]
            val icon = if (file.isDirectory) "📁" else "📄"
            val isSelected = selectedSet.contains(file)

            val displayText = buildString {
                if (isSelected) append("✓ ")
                append("$icon ${file.name}")
            }

            if (file.isDirectory) {
                holder.textView.text = displayText
                holder.textView.setCompoundDrawablesRelative(null, null, null, null)
            } else {
                val size = if (file.length() > 1024) "${file.length() / 1024}KB" else "${file.length()}B"
                holder.textView.text = "$displayText ($size)"
            }

            // The background is set on every bind because recycled holders may still carry the
            // highlight from a previous row.
            if (multiSelectMode) {
                holder.itemView.setBackgroundColor(
                    if (isSelected) Color.parseColor("#3300BCD4") 
                    else Color.TRANSPARENT
                )
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT)
            }

            // Listeners are rebound on each bind so they capture the file now shown in this row.
            holder.itemView.setOnClickListener { onItemClick(file) }
            holder.itemView.setOnLongClickListener {
                onItemLongClick(file)
                // Returning true consumes the long press, so no click follows it.
                true
            }
        }

        override fun getItemCount() = files.size

        fun updateData(newFiles: List<File>, selected: Set<File>, multiSelect: Boolean) {
            this.files = newFiles
            this.selectedSet = selected.toMutableSet()
            this.multiSelectMode = multiSelect
            // No diffing is done, so the whole list rebinds on every update.
            notifyDataSetChanged()
        }

        fun getCurrentFiles(): List<File> = files

        /** Takes the selection like updateData, but rebinds only the given row, in its holder. */
        fun showSelection(selected: Set<File>, file: File?) {
            this.selectedSet = selected.toMutableSet()
            this.multiSelectMode = true
            notifyItemChanged(files.indexOf(file), true)
        }
    }
}
