/*
 * Shows a centered, dimmed modal dialog with a title and a scrollable HTML-formatted body, both
 * taken from string resources. The two public entry points differ only in which pair of resources
 * they pass to the shared builder. Each call inflates a fresh view and dialog, so nothing is kept
 * between calls.
 */
package com.ixrivex.app.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import com.ixrivex.app.R

/**
 * 用户协议/免责声明弹窗
 */
object AgreementDialog {
    
    fun showDisclaimer(context: Context) {
        showDialog(context, R.string.disclaimer_title, R.string.disclaimer_content)
    }
    
    fun showPrivacy(context: Context) {
        showDialog(context, R.string.privacy_title, R.string.privacy_content)
    }
    
    private fun showDialog(context: Context, titleRes: Int, contentRes: Int) {
        val dialog = Dialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_agreement, null)
        
        val tvTitle = view.findViewById<TextView>(R.id.tvDialogTitle)
        val tvContent = view.findViewById<TextView>(R.id.tvDialogContent)
        val btnClose = view.findViewById<Button>(R.id.btnDialogClose)
        
        tvTitle.text = context.getString(titleRes)
        // The content string is parsed as HTML, so markup in the resource renders as styled text.
        // The scrolling movement method on the next line lets this TextView scroll its own text
        // when the text is taller than the view.
        tvContent.text = Html.fromHtml(context.getString(contentRes), Html.FROM_HTML_MODE_LEGACY)
        tvContent.movementMethod = ScrollingMovementMethod.getInstance()
        
        btnClose.setOnClickListener {
            dialog.dismiss()
        }
        
        dialog.setContentView(view)
        // The transparent colour replaces the default window background, so only the
        // inflated layout is drawn. The window is nullable, so each of these steps is skipped if
        // it is absent.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog is stretched to full screen width, and its height follows the content.
        dialog.window?.setLayout(
            android.view.WindowManager.LayoutParams.MATCH_PARENT,
            android.view.WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.attributes?.gravity = Gravity.CENTER
        dialog.window?.attributes?.dimAmount = 0.5f
        // dimAmount only takes effect once FLAG_DIM_BEHIND is set, and together they darken the
        // screen behind the dialog to half strength.
        dialog.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.setCanceledOnTouchOutside(true)
        
        dialog.show()
    }
}
