/*
 * Forwards a click in a dialog form to EditorActivity.handleDialogClick. It passes the same four
 * text fields, three check boxes, item list and text as the view-form listener, but the
 * AlertDialog takes the root view's place.
 */
package com.ixrivex.app.ui.editor

import android.view.View
import android.widget.CheckBox
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

/** Click listener on a dialog form; passes the form's inputs and the dialog to EditorActivity. */
class FormDialogClickListener(
    val firstInput: EditText,
    val secondInput: EditText,
    val activity: EditorActivity,
    val items: List<*>,
    val text: String,
    val firstCheckBox: CheckBox,
    val thirdInput: EditText,
    val fourthInput: EditText,
    val secondCheckBox: CheckBox,
    val thirdCheckBox: CheckBox,
    val dialog: AlertDialog
) : View.OnClickListener {

    /**
     * The argument order must match handleDialogClick's parameters, with the dialog just before
     * the clicked view.
     */
    override fun onClick(view: View?) {
        EditorActivity.handleDialogClick(firstInput, secondInput, activity, items, text, firstCheckBox, thirdInput, fourthInput, secondCheckBox, thirdCheckBox, dialog, view)
    }
}
