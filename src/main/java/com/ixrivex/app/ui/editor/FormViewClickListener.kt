/*
 * Forwards a click on a form view to EditorActivity.handleViewClick. It passes the four text
 * fields, three check boxes, item list, text and root view given at construction.
 */
package com.ixrivex.app.ui.editor

import android.view.View
import android.widget.CheckBox
import android.widget.EditText

/** Click listener on a form view; passes the form's inputs to EditorActivity. */
class FormViewClickListener(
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
    val rootView: View
) : View.OnClickListener {

    /**
     * The view passed to onClick goes last and may be null. The listener holds the views
     * themselves, not their contents.
     */
    override fun onClick(view: View?) {
        EditorActivity.handleViewClick(firstInput, secondInput, activity, items, text, firstCheckBox, thirdInput, fourthInput, secondCheckBox, thirdCheckBox, rootView, view)
    }
}
