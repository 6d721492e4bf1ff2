/*
 * Presents one announcement in a dialog, either as a notice with a single confirm button or as a
 * vote with two option buttons, and reports how it ended through an optional callback. Before
 * building anything, it checks the state stored by AnnouncementManager, so a notice already
 * confirmed or a vote already cast returns without showing a dialog. Confirming a notice or
 * casting a vote writes back to that store, and a vote is also posted to the server through
 * HttpClient. AnnouncementManager.init must have run before any call.
 */
package com.ixrivex.app.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.ixrivex.app.R

/**
 * 公告/投票弹窗
 */
object AnnouncementDialog {
    
    /**
     * 显示公告/投票弹窗
     */
    fun showAnnouncement(
        context: Context,
        announcement: AnnouncementManager.Announcement,
        callback: AnnouncementCallback? = null
    ) {
        // 检查是否已显示
        if (announcement.type == "notice" && AnnouncementManager.isAnnouncementShown(announcement.id)) {
            // Only the types "notice" and "vote" are filtered here. Any other type skips both
            // checks and is shown as a notice.
            return
        }
        
        // 检查是否已投票
        if (announcement.type == "vote" && AnnouncementManager.hasVoted(announcement.id)) {
            return
        }
        
        val dialog = Dialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_announcement, null)
        
        val tvTitle = view.findViewById<TextView>(R.id.tvDialogTitle)
        val tvContent = view.findViewById<TextView>(R.id.tvDialogContent)
        val llButtons = view.findViewById<LinearLayout>(R.id.llButtons)
        val btnLeft = view.findViewById<Button>(R.id.btnLeft)
        val btnRight = view.findViewById<Button>(R.id.btnRight)
        val btnSingle = view.findViewById<Button>(R.id.btnSingle)
        
        tvTitle.text = announcement.title
        tvContent.text = announcement.content
        
        if (announcement.type == "vote") {
            // 投票模式：显示双按钮
            llButtons.visibility = View.VISIBLE
            btnSingle.visibility = View.GONE
            
            val options = announcement.options
            // With one option, such as ["Agree"], the left button reads "Agree" and the right
            // falls back to "是". With three or more options, only the first two are used.
            if (options.isNotEmpty()) {
                btnLeft.text = options.getOrElse(0) { "否" }
                btnRight.text = options.getOrElse(1) { "是" }
            } else {
                btnLeft.text = "否"
                btnRight.text = "是"
            }
            
            btnLeft.setOnClickListener {
                // The button's label, not an index, is what gets recorded, sent and reported as
                // the chosen option.
                handleVote(context, announcement.id, btnLeft.text.toString(), dialog, callback)
            }
            
            btnRight.setOnClickListener {
                handleVote(context, announcement.id, btnRight.text.toString(), dialog, callback)
            }
            
        } else {
            // 公告模式：显示单按钮
            llButtons.visibility = View.GONE
            btnSingle.visibility = View.VISIBLE
            
            btnSingle.setOnClickListener {
                // Only this button marks the notice as shown. Closing the dialog by back press or
                // an outside tap leaves it unmarked, so it can appear again.
                AnnouncementManager.markAnnouncementShown(announcement.id)
                callback?.onConfirm()
                dialog.dismiss()
            }
        }
        
        dialog.setCanceledOnTouchOutside(true)
        // Cancel fires only on back press or an outside tap. The buttons close the dialog through
        // dismiss(), which does not trigger it, so each way of closing reports exactly one
        // callback.
        dialog.setOnCancelListener {
            callback?.onCancel()
        }
        
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            android.view.WindowManager.LayoutParams.MATCH_PARENT,
            android.view.WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.attributes?.gravity = Gravity.CENTER
        dialog.window?.attributes?.dimAmount = 0.5f
        dialog.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        
        dialog.show()
    }
    
    private fun handleVote(
        context: Context,
        voteId: String,
        selected: String,
        dialog: Dialog,
        callback: AnnouncementCallback?
    ) {
        // The vote is recorded locally before the request is built, and the request's outcome is
        // not read. As a result, hasVoted turns true whatever the server does.
        AnnouncementManager.markVoted(voteId)
        
        // 提交到服务器
        try {
            val params = org.json.JSONObject().apply {
                put("vote_id", voteId)
                put("option", selected)
            }
            // Both result branches are empty. The try only catches exceptions thrown while
            // building the params or making the post call itself.
            com.ixrivex.app.network.HttpClient.post("vote.php", params, object : com.ixrivex.app.network.HttpClient.Callback {
                override fun onSuccess(data: org.json.JSONObject) {
                    // 投票结果已提交
                }
                override fun onError(message: String) {
                    // 投票失败（静默处理）
                }
            })
        } catch (_: Exception) {
            // 忽略提交错误
        }
        
        // These lines also run when posting threw, because the catch above swallows the exception.
        callback?.onVote(selected)
        Toast.makeText(context, "已投票: $selected", Toast.LENGTH_SHORT).show()
        dialog.dismiss()
    }
    
    /**
     * Callers implement this to learn how the dialog ended: onConfirm for a confirmed notice,
     * onVote with the chosen label, or onCancel for a back press or outside tap.
     */
    interface AnnouncementCallback {
        fun onConfirm()
        fun onVote(option: String)
        fun onCancel()
    }
}
