/*
 * Reacts to each edit of the file-tree search box. A non-blank query shows the clear button and
 * filters the tree. An empty or whitespace-only query hides the button and restores the full tree.
 */
package com.ixrivex.app.ui.editor

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView

/** TextWatcher for file tree search */
class FileTreeSearchWatcher internal constructor(
    private val btnClear: ImageView,
    private val activity: EditorActivity
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // The query is trimmed, so input of only spaces behaves like a cleared box.
        val query = s?.toString()?.trim() ?: ""
        if (query.isNotEmpty()) {
            btnClear.visibility = View.VISIBLE
            activity.filterFileTree(query)
        } else {
            btnClear.visibility = View.GONE
            activity.resetFileTree()
        }
    }
}
