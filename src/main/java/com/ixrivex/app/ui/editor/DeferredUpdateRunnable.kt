/*
 * Calls EditorActivity.runDeferredUpdate with two files, a text view, a dialog and two Ref.IntRef
 * counters. The counters are shared mutable boxes, so updates reach every holder.
 */
package com.ixrivex.app.ui.editor

import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import java.io.File

import kotlin.jvm.internal.Ref

/** Runnable that hands its captured state to EditorActivity.runDeferredUpdate. */
class DeferredUpdateRunnable(
    val file: File,
    val activity: EditorActivity,
    val projectRoot: File,
    val scanned: Ref.IntRef,
    val textView: TextView,
    val found: Ref.IntRef,
    val dialog: AlertDialog
) : Runnable {

    override fun run() {
        EditorActivity.runDeferredUpdate(file, activity, projectRoot, scanned, textView, found, dialog)
    }
}
