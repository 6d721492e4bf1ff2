/*
 * Lets the user hand off the editor's code in one of three ways, picked from a list dialog: send
 * the whole file, send a selection, or copy to the clipboard. The content, file name, selection
 * and cursor line are pulled through lambdas, so the helper keeps no editor state. The content is
 * read once when the dialog opens and passed to the chosen action, while the selection offsets and
 * cursor line are read only when an option is tapped.
 */
package com.ixrivex.app.ui.editor

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast

/**
 * 代码分享助手
 */
class ShareHelper(
    private val context: Context,
    private val getContent: () -> String,
    private val getFileName: () -> String,
    private val getSelectionStart: () -> Int,
    private val getSelectionEnd: () -> Int,
    private val getCursorLine: () -> Int
) {

    /**
     * 显示分享对话框
     */
    fun showShareDialog() {
        val content = getContent()
        // Empty content stops before the dialog, so none of the actions ever receives an empty
        // file.
        if (content.isEmpty()) {
            Toast.makeText(context, "文件内容为空", Toast.LENGTH_SHORT).show()
            return
        }

        val options = arrayOf("分享整个文件", "分享选中部分", "复制代码")

        AlertDialog.Builder(context)
            .setTitle("分享代码")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> shareFullFile(content)
                    1 -> shareSelectedContent(content)
                    2 -> copyCode(content)
                }
            }
            .show()
    }

    /**
     * 分享整个文件
     */
    private fun shareFullFile(content: String) {
        val fileName = getFileName()

        // The file name is placed as a header line, followed by a blank line, above the code;
        // createChooser makes the user pick the receiving app each time.
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "📄 $fileName\n\n$content")
            putExtra(Intent.EXTRA_SUBJECT, "代码分享 - $fileName")
        }

        context.startActivity(Intent.createChooser(intent, "分享代码"))
    }

    /**
     * 分享选中内容
     */
    private fun shareSelectedContent(content: String) {
        // These offsets index straight into content, so they must refer to the same text that
        // getContent returned.
        val selectionStart = getSelectionStart()
        val selectionEnd = getSelectionEnd()

        val selectedContent = if (selectionStart != selectionEnd) {
            content.substring(selectionStart, selectionEnd)
        } else {
            val currentLine = getCursorLine()
            val lines = content.split("\n")
            if (currentLine < lines.size) {
                lines[currentLine]
            } else {
                Toast.makeText(context, "请先选中要分享的代码", Toast.LENGTH_SHORT).show()
                return
            }
        }

        // A blank line under the cursor also ends here, with the same hint.
        if (selectedContent.isEmpty()) {
            Toast.makeText(context, "请先选中要分享的代码", Toast.LENGTH_SHORT).show()
            return
        }

        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, selectedContent)
            putExtra(Intent.EXTRA_SUBJECT, "代码片段分享")
        }

        context.startActivity(Intent.createChooser(intent, "分享代码片段"))
    }

    /**
     * 复制代码
     */
    private fun copyCode(content: String) {
        val selectionStart = getSelectionStart()
        val selectionEnd = getSelectionEnd()

        // Unlike sharing, copying with no selection takes the whole file rather than the cursor's
        // line.
        val textToCopy = if (selectionStart != selectionEnd) {
            content.substring(selectionStart, selectionEnd)
        } else {
            content
        }

        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("代码", textToCopy)
        clipboard.setPrimaryClip(clip)

        Toast.makeText(context, "✅ 已复制到剪贴板", Toast.LENGTH_SHORT).show()
    }
}
