/*
 * Renders a file as one message line, for example "a.kt: " followed by its absolute path.
 */
package com.ixrivex.app.ui.editor

import java.io.File

/** Formats a file as "name: path" for the searchInFiles message */
internal object SearchInFilesMessageFormatter : Function1<File, CharSequence> {
    override fun invoke(file: File): CharSequence = file.name + ": " + file.absolutePath
}
