/*
 * Forwards a click in a dialog form to EditorActivity.handleDialogClick. It passes the same four
 * text fields, three check boxes, last results and last query as the view-form listener, but the
 * AlertDialog takes the root view's place.
 */
package com.ixrivex.app.ui.editor

import android.view.View
import android.widget.CheckBox
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

/** Click listener on a dialog form; passes the form's inputs and the dialog to EditorActivity. */
class FormDialogClickListener(
    val fileNameInput: EditText,
    val contentInput: EditText,
    val activity: EditorActivity,
    val lastResults: List<*>,
    val lastQuery: String,
    val caseSensitiveCheckBox: CheckBox,
    val minSizeInput: EditText,
    val maxSizeInput: EditText,
    val regexCheckBox: CheckBox,
    val subdirsCheckBox: CheckBox,
    val dialog: AlertDialog
) : View.OnClickListener {

    /**
     * The argument order must match handleDialogClick's parameters, with the dialog just before
     * the clicked view.
     */
    override fun onClick(view: View?) {
        EditorActivity.handleDialogClick(fileNameInput, contentInput, activity, lastResults, lastQuery, caseSensitiveCheckBox, minSizeInput, maxSizeInput, regexCheckBox, subdirsCheckBox, dialog, view)
    }
}
