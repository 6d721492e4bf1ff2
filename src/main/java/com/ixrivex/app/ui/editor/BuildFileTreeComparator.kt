/*
 * Orders files by name alone using String comparison, so uppercase names sort before lowercase.
 */
package com.ixrivex.app.ui.editor

import java.io.File

/** compareBy<File> { it.name } — orders files by name */
class BuildFileTreeComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return compareValues(a.name, b.name)
    }
}
