/*
 * Shows at most one modal loading dialog at a time and keeps it in the singleton's shared fields,
 * so any caller can change its text or close it. show() calls hide() first, so a second call
 * replaces the current dialog instead of stacking another. setMessage() writes to the current
 * dialog's text view and does nothing once hide() has cleared it.
 */
package com.ixrivex.app.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.ixrivex.app.R

object LoadingDialog {
    private var dialog: Dialog? = null
    private var textView: TextView? = null

    fun show(context: Context, message: String = "加载中...") {
        hide()
        
        dialog = Dialog(context).apply {
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null)
            textView = view.findViewById(R.id.tvLoadingText)
            textView?.text = message
            
            setContentView(view)
            
            // A transparent window background lets only the inflated layout's own shape show.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window?.attributes?.gravity = Gravity.CENTER
            
            // With FLAG_DIM_BEHIND set, the screen behind the dialog is darkened at half strength.
            window?.attributes?.dimAmount = 0.5f
            window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            
            // Neither Back nor outside taps close it, so only hide() or show() removes it.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            
            show()
        }
    }

    fun setMessage(message: String) {
        textView?.text = message
    }

    fun hide() {
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
        }
        dialog = null
        textView = null
    }

    fun isShowing(): Boolean {
        // Returns false when no dialog has been created or after hide() has cleared it.
        return dialog?.isShowing == true
    }
}
