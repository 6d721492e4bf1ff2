/*
 * Keeps a row of file tabs in a LinearLayout in step with an ordered list of TabItem entries, one
 * per open file, identified by absolute path. addTab inflates a tab view and selects it, closeTab
 * removes a tab and moves the selection to a neighbour, and selectTab restyles the old and new
 * tabs and reports the file through onTabSelected. selectedIndex is an index into that list and is
 * -1 when no tab is open. The container's parent is shown while any tab exists and hidden when the
 * last one goes.
 */
package com.ixrivex.app.ui.editor

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixrivex.app.R
import java.io.File

class TabManager(
    private val tabContainer: LinearLayout,
    private val onTabSelected: (File) -> Unit,
    private val onTabClosed: (File) -> Unit
) {
    data class TabItem(
        val file: File,
        val view: View,
        val tvName: TextView,
        val btnClose: ImageView
    )

    private val tabs = mutableListOf<TabItem>()
    /**
     * Read-only from outside; it is -1 whenever tabs is empty.
     */
    var selectedIndex = -1
        private set

    fun addTab(file: File): Boolean {
        // Check if already open
        val existing = tabs.find { it.file.absolutePath == file.absolutePath }
        // An already open path only moves the selection there, which still fires onTabSelected,
        // and returns false without adding a view.
        if (existing != null) {
            selectTab(tabs.indexOf(existing))
            return false // already open
        }

        val inflater = LayoutInflater.from(tabContainer.context)
        val view = inflater.inflate(R.layout.item_tab, tabContainer, false)
        val tvName = view.findViewById<TextView>(R.id.tvTabName)
        val btnClose = view.findViewById<ImageView>(R.id.btnTabClose)

        tvName.text = file.name

        val tabItem = TabItem(file, view, tvName, btnClose)

        view.setOnClickListener {
            // The index is looked up at click time rather than captured, because closing earlier
            // tabs shifts positions. A click on the tab that is already selected does nothing.
            val idx = tabs.indexOf(tabItem)
            if (idx >= 0 && idx != selectedIndex) {
                selectTab(idx)
            }
        }

        btnClose.setOnClickListener {
            val idx = tabs.indexOf(tabItem)
            if (idx >= 0) closeTab(idx)
        }

        tabContainer.addView(view)
        tabs.add(tabItem)

        // Select the new tab
        selectTab(tabs.size - 1)

        // Show the tab container if hidden
        (tabContainer.parent as? View)?.visibility = View.VISIBLE

        return true
    }

    /**
     * index must be valid in tabs or the lookup throws. The bounds check on the old selectedIndex
     * matters after closeTab: with three tabs and index 2 selected, closing that tab leaves two,
     * so the stale 2 is skipped instead of restyling a tab that no longer exists.
     */
    private fun selectTab(index: Int) {
        if (selectedIndex >= 0 && selectedIndex < tabs.size) {
            val prev = tabs[selectedIndex]
            prev.tvName.setTextColor(0xFF666666.toInt())
            prev.tvName.setTypeface(null, Typeface.NORMAL)
        }

        selectedIndex = index
        val current = tabs[index]
        current.tvName.setTextColor(0xFF1A1A1A.toInt())
        current.tvName.setTypeface(null, Typeface.BOLD)
        onTabSelected(current.file)

        // Scroll to make selected tab visible
        (tabContainer.parent as? HorizontalScrollView)?.smoothScrollTo(current.view.left - 20, 0)
    }

    fun closeTab(index: Int) {
        val tab = tabs[index]
        tabContainer.removeView(tab.view)
        tabs.removeAt(index)
        onTabClosed(tab.file)

        if (tabs.isEmpty()) {
            (tabContainer.parent as? View)?.visibility = View.GONE
            selectedIndex = -1
        } else if (index == selectedIndex) {
            // The tab that slid into the closed position takes the selection, or the new last tab
            // if the last one was closed. Closing index 2 of three selects 1, and closing index 0
            // selects the old second tab, now at 0. Closing another tab keeps the selected file.
            val newIndex = if (index < tabs.size) index else tabs.size - 1
            selectTab(newIndex)
        } else if (index < selectedIndex) {
            selectedIndex--
        }
    }

    fun closeTab(file: File) {
        val idx = tabs.indexOfFirst { it.file.absolutePath == file.absolutePath }
        if (idx >= 0) closeTab(idx)
    }

    fun getSelectedFile(): File? {
        return if (selectedIndex >= 0 && selectedIndex < tabs.size) {
            tabs[selectedIndex].file
        } else null
    }

    /**
     * Returns the backing list itself, so it reflects later adds and closes.
     */
    fun getTabs(): List<TabItem> = tabs

    fun size(): Int = tabs.size

    /**
     * Unlike closeTab, this calls neither onTabClosed nor onTabSelected.
     */
    fun clear() {
        for (i in tabs.indices.reversed()) {
            tabContainer.removeView(tabs[i].view)
        }
        tabs.clear()
        selectedIndex = -1
        (tabContainer.parent as? View)?.visibility = View.GONE
    }

    fun hasTab(file: File): Boolean {
        return tabs.any { it.file.absolutePath == file.absolutePath }
    }
}
