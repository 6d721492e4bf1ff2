/*
 * Forwards a click on a form view to EditorActivity.handleViewClick. It passes the four text
 * fields, three check boxes, last results, last query and root view given at construction.
 */
package com.ixrivex.app.ui.editor

import android.view.View
import android.widget.CheckBox
import android.widget.EditText

/** Click listener on a form view; passes the form's inputs to EditorActivity. */
class FormViewClickListener(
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
    val rootView: View
) : View.OnClickListener {

    /**
     * The view passed to onClick goes last and may be null. The listener holds the views
     * themselves, not their contents.
     */
    override fun onClick(view: View?) {
        EditorActivity.handleViewClick(fileNameInput, contentInput, activity, lastResults, lastQuery, caseSensitiveCheckBox, minSizeInput, maxSizeInput, regexCheckBox, subdirsCheckBox, rootView, view)
    }
}
