/*
 * Accepts only existing regular files, so directories and missing paths yield false.
 */
package com.ixrivex.app.ui.editor

import java.io.File

/** performSearch file filter lambda: File -> Boolean (it.isFile) */
internal object PerformSearchFileFilter : Function1<File, Boolean> {
    override fun invoke(file: File): Boolean = file.isFile
}
