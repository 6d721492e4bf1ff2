/*
 * Sorts by bare file name with case-sensitive String ordering, ignoring parent directories.
 */
package com.ixrivex.app.ui.editor

import java.io.File

/** compareBy<File> { it.name } — orders files by name */
class SearchFilesRecursiveComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return compareValues(a.name, b.name)
    }
}
