/*
 * Shows a signed-in user's username, bio, gender, email and password as list rows, each opening a
 * bottom sheet suited to that field. onCreate fills a list of EditField rows from UserSession and
 * hands the same list to EditFieldAdapter. A row tap goes through onFieldClick, which picks the
 * sheet by the row's key. Each sheet checks its inputs locally, then calls one of three request
 * helpers that post to the same profile endpoint with different extra parameters. On success the
 * row's value is changed in place and the list redrawn, and updateUserSession merges the server's
 * returned user data back into UserSession.
 */
package com.ixrivex.app.ui.editor

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ixrivex.app.R
import com.ixrivex.app.network.HttpClient
import com.ixrivex.app.utils.UserSession

import org.json.JSONObject

/**
 * 修改个人信息页面
 * 前端根据字段类型动态展示对应交互
 */
class EditProfileActivity : AppCompatActivity() {

    /**
     * Set once in onCreate; shows one row per entry of editFields.
     */
    private lateinit var recyclerView: RecyclerView

    /**
     * 编辑字段模型
     * @param key 字段唯一标识（如 "username"、"bio"、"email" 等）
     * @param label 字段显示名称
     * @param value 字段当前值
     */
    data class EditField(
        val key: String,
        val label: String,
        var value: String
    )

    /**
     * Passed by reference to the adapter, so the dialogs change rows by setting EditField.value on
     * these objects and then calling notifyDataSetChanged. Nothing replaces the list after
     * onCreate.
     */
    private val editFields = mutableListOf<EditField>()
    /**
     * Assigned at the end of onCreate. Dialog callbacks call notifyDataSetChanged on it, and those
     * dialogs are only reachable from rows this adapter draws, so it is set before any of them
     * runs.
     */
    lateinit var adapter: EditFieldAdapter

    /**
     * Order matters here: UserSession.init runs before buildEditFields because every row value is
     * read from the session, and the rows are built before the adapter is attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        // 初始化用户会话
        UserSession.init(this)

        // 状态栏白色背景 + 深色图标
        window.statusBarColor = Color.WHITE
        // This is a plain assignment, so any other system UI visibility flags on the decor view
        // are replaced by this single flag.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // 设置工具栏
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The navigation icon just closes the screen; no result is set for the caller.
        toolbar.setNavigationOnClickListener { finish() }

        // 初始化 RecyclerView
        recyclerView = findViewById(R.id.rvEditItems)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // 构建字段列表
        buildEditFields()

        // 绑定适配器
        adapter = EditFieldAdapter(editFields) { field ->
            onFieldClick(field)
        }
        recyclerView.adapter = adapter
    }

    /**
     * 构建可编辑字段列表
     * 前端根据 key 来决定使用什么样的交互方式
     */
    private fun buildEditFields() {
        // Clearing first means a second call rebuilds the rows rather than appending duplicates.
        // The order of the adds is the on-screen row order.
        editFields.clear()
        editFields.add(EditField("username", "用户名", UserSession.getUsername()))
        editFields.add(EditField("bio", "简介", UserSession.getBio()))
        // The session stores a gender code, and the row shows its label; for example "female"
        // becomes "女".
        editFields.add(EditField("gender", "性别", getGenderDisplay(UserSession.getGender())))
        editFields.add(EditField("email", "邮箱", UserSession.getEmail()))
        // The password row always shows this fixed mask. The password dialog never writes to this
        // row's value, so it never shows the real password.
        editFields.add(EditField("password", "密码", "••••••••"))
    }

    /**
     * 获取性别显示文本
     */
    private fun getGenderDisplay(gender: String): String {
        // Only "male" and "female" have their own labels. Every other value, including "hidden",
        // an empty string or an unknown code, shows the hidden label.
        return when (gender) {
            "male" -> "男"
            "female" -> "女"
            else -> "隐藏"
        }
    }

    /**
     * 字段点击处理
     * 根据字段 key 决定交互方式：编辑弹窗、选择弹窗或验证码弹窗
     */
    private fun onFieldClick(field: EditField) {
        // A key not listed here does nothing on tap. All five keys added in buildEditFields have a
        // branch.
        when (field.key) {
            "gender" -> {
                // 性别字段：显示选择弹层
                showGenderPickerDialog(field)
            }
            "username" -> {
                // 用户名字段：显示编辑弹窗
                showEditUsernameDialog(field)
            }
            "bio" -> {
                // 简介字段：多行输入
                showEditBioDialog(field)
            }
            "email" -> {
                // 邮箱字段：显示验证码弹窗
                showEditEmailDialog(field)
            }
            "password" -> {
                // 密码字段：显示修改密码弹窗
                showChangePasswordDialog(field)
            }
        }
    }

    /**
     * 显示底部弹出对话框
     * 包含一个输入框、左侧取消按钮和右侧确认按钮，键盘弹起时调整布局
     */
    private fun showBottomSheetDialog(
        title: String,
        inputHint: String? = null,
        initialValue: String? = null,
        isMultiLine: Boolean = false,
        onConfirm: (String) -> Unit
    ) {
        // A new dialog is built on every call. With adjust-resize the sheet shrinks to stay above
        // the soft keyboard instead of being covered by it.
        val dialog = BottomSheetDialog(this)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // The same sheet layout is used by every dialog in this class. Each one relies on its
        // title view, input container, cancel button and confirm button.
        val view = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_edit_field, null)
        dialog.setContentView(view)

        // 设置标题
        val tvTitle = view.findViewById<TextView>(R.id.tvDialogTitle)
        tvTitle.text = title

        val container = view.findViewById<LinearLayout>(R.id.llInputContainer)

        // 添加输入框
        val input = EditText(this)
        // With no initial value or hint, the input starts empty with no placeholder.
        if (initialValue != null) {
            input.setText(initialValue)
        }
        if (inputHint != null) {
            input.hint = inputHint
        }
        if (isMultiLine) {
            input.maxLines = 4
            input.isSingleLine = false
        }
        container.addView(input)

        // 左侧取消按钮
        view.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }

        // 右侧确认按钮
        view.findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            // The value is trimmed before it is passed on; for example "  Tom " is sent as "Tom".
            // The sheet closes as soon as onConfirm returns. A request that onConfirm starts
            // reports its outcome later through its own toast.
            val value = input.text.toString().trim()
            onConfirm(value)
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * 显示编辑用户名弹窗
     */
    private fun showEditUsernameDialog(field: EditField) {
        // Flow: a single-line sheet prefilled with the current name. A blank result is rejected
        // here; any other value goes to updateProfile.
        showBottomSheetDialog(
            title = "修改用户名",
            inputHint = "请输入新用户名",
            initialValue = field.value,
            isMultiLine = false
        ) { newValue ->
            if (newValue.isEmpty()) {
                Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show()
                // This labeled return leaves only the confirm lambda, so no request is sent for an
                // empty name.
                return@showBottomSheetDialog
            }
            // 调用后端接口修改用户名
            updateProfile(field.key, newValue) { success, message ->
                if (success) {
                    // The row shows the value the user typed, not a value read from the response.
                    // The session is refreshed separately from the response inside updateProfile.
                    field.value = newValue
                    adapter.notifyDataSetChanged()
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * 显示编辑简介对话框
     */
    private fun showEditBioDialog(field: EditField) {
        // There is no emptiness check here, unlike the username sheet, so a blank input is sent as
        // the new bio.
        showBottomSheetDialog(
            title = "修改简介",
            inputHint = "请输入新简介",
            initialValue = field.value,
            isMultiLine = true
        ) { newValue ->
            // 调用后端接口修改简介
            updateProfile(field.key, newValue) { success, message ->
                if (success) {
                    field.value = newValue
                    adapter.notifyDataSetChanged()
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * 显示性别选择弹窗（高亮当前选择）
     */
    private fun showGenderPickerDialog(field: EditField) {
        // These are parallel arrays: the label at index i goes with the stored code at the same
        // index, for both the highlight and the request.
        val options = arrayOf("男", "女", "隐藏")
        val values = arrayOf("male", "female", "hidden")
        // indexOf gives -1 for a code not in values, and that falls back to index 2. For example,
        // an empty gender highlights "隐藏".
        val currentIndex = values.indexOf(UserSession.getGender()).let { if (it >= 0) it else 2 }

        val dialog = BottomSheetDialog(this)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        val view = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_edit_field, null)
        dialog.setContentView(view)

        // 设置标题
        val tvTitle = view.findViewById<TextView>(R.id.tvDialogTitle)
        tvTitle.text = "选择性别"

        val container = view.findViewById<LinearLayout>(R.id.llInputContainer)

        // 添加选择项（作为文本显示，选中的项高亮）
        for (i in options.indices) {
            // Each option is a plain TextView rather than a radio button. Its colour is fixed when
            // the sheet is built, so tapping an option does not move the highlight.
            val radioView = TextView(this).apply {
                text = options[i]
                textSize = 16f
                setPadding(0, 16, 0, 16)
                setTextColor(if (i == currentIndex) Color.parseColor("#4CAF50") else Color.BLACK)
                setOnClickListener {
                    // The request sends the code, for example "female", and on success the row
                    // shows the matching label, "女". The sheet closes only on success; after a
                    // failure it stays open so another option can be tapped.
                    val newValue = values[i]
                    // 调用后端接口修改性别
                    updateProfile(field.key, newValue) { success, message ->
                        if (success) {
                            field.value = options[i]
                            adapter.notifyDataSetChanged()
                            Toast.makeText(this@EditProfileActivity, message, Toast.LENGTH_SHORT).show()
                            dialog.dismiss()
                        } else {
                            Toast.makeText(this@EditProfileActivity, message, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            container.addView(radioView)
        }

        view.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }
        // 隐藏确认按钮（选择性弹窗不需要）
        view.findViewById<Button>(R.id.btnConfirm).visibility = View.GONE

        dialog.show()
    }

    /**
     * 显示编辑邮箱弹窗（需要验证码）
     */
    private fun showEditEmailDialog(field: EditField) {
        // Flow: send a captcha to the current email, type that captcha and the new address, then
        // confirm. The change is sent with the captcha for the server to check.
        val dialog = BottomSheetDialog(this)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        val view = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_edit_field, null)
        dialog.setContentView(view)

        // 设置标题
        val tvTitle = view.findViewById<TextView>(R.id.tvDialogTitle)
        tvTitle.text = "修改邮箱"

        val container = view.findViewById<LinearLayout>(R.id.llInputContainer)

        // 显示当前邮箱
        val tvCurrentEmail = TextView(this).apply {
            // The current email is read once, when the sheet is built.
            text = "当前邮箱: ${UserSession.getEmail()}"
            setTextColor(Color.parseColor("#999999"))
            setPadding(0, 0, 0, 16)
        }
        container.addView(tvCurrentEmail)

        // 验证码输入
        val etCaptcha = EditText(this).apply { hint = "请输入发送到当前邮箱的验证码" }
        container.addView(etCaptcha)

        // 发送验证码按钮
        val btnSendCaptcha = TextView(this).apply {
            text = "发送验证码到当前邮箱"
            setTextColor(Color.parseColor("#4CAF50"))
            setPadding(0, 8, 0, 8)
            setOnClickListener {
                val currentEmail = UserSession.getEmail()
                // Without a current email there is nowhere to send the code, so no request is
                // made.
                if (currentEmail.isEmpty()) {
                    Toast.makeText(this@EditProfileActivity, "当前邮箱为空，请先绑定邮箱", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The link is disabled while the request is pending to block repeat sends. The
                // callback re-enables it and restores its text on both success and failure.
                isEnabled = false
                text = "发送中..."
                sendCaptcha(currentEmail) { success, message ->
                    isEnabled = true
                    text = "发送验证码到当前邮箱"
                    Toast.makeText(this@EditProfileActivity, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
        container.addView(btnSendCaptcha)

        // 新邮箱输入
        val etNewEmail = EditText(this).apply {
            hint = "请输入新邮箱"
            setPadding(0, 16, 0, 0)
        }
        container.addView(etNewEmail)

        view.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }
        // The new email is checked before the captcha, and only for emptiness; the address format
        // is not checked here.
        view.findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            val newEmail = etNewEmail.text.toString().trim()
            val captcha = etCaptcha.text.toString().trim()
            if (newEmail.isEmpty()) {
                Toast.makeText(this, "请输入新邮箱", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (captcha.isEmpty()) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 调用后端接口修改邮箱
            updateProfileWithCaptcha(field.key, newEmail, captcha) { success, message ->
                if (success) {
                    // The row is set to the trimmed address the user typed. The sheet is dismissed
                    // only on success, so a failed attempt keeps both inputs for retry.
                    field.value = newEmail
                    adapter.notifyDataSetChanged()
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            }
        }

        dialog.show()
    }

    /**
     * 显示修改密码弹窗
     */
    private fun showChangePasswordDialog(field: EditField) {
        // The sheet has three masked inputs: old password, new password and a repeat of the new
        // one. Its checks run in that order before anything is sent.
        val dialog = BottomSheetDialog(this)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        val view = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_edit_field, null)
        dialog.setContentView(view)

        // 设置标题
        val tvTitle = view.findViewById<TextView>(R.id.tvDialogTitle)
        tvTitle.text = "修改密码"

        val container = view.findViewById<LinearLayout>(R.id.llInputContainer)

        // 原始密码
        val etOldPwd = EditText(this).apply {
            hint = "请输入原始密码"
            // This input type hides the typed characters.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        container.addView(etOldPwd)

        // 新密码
        val etNewPwd = EditText(this).apply {
            hint = "请输入新密码（至少6位）"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        container.addView(etNewPwd)

        // 确认新密码
        val etConfirmPwd = EditText(this).apply {
            hint = "请再次输入新密码"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        container.addView(etConfirmPwd)

        view.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            // All three inputs are trimmed before the checks, so leading and trailing spaces do
            // not count. For example, "abc12 " becomes "abc12", which has 5 characters and fails
            // the minimum of 6.
            val oldPwd = etOldPwd.text.toString().trim()
            val newPwd = etNewPwd.text.toString().trim()
            val confirmPwd = etConfirmPwd.text.toString().trim()

            if (oldPwd.isEmpty()) {
                Toast.makeText(this, "请输入原始密码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The new password must have at least 6 characters after trimming. The old password is
            // only checked for emptiness.
            if (newPwd.length < 6) {
                Toast.makeText(this, "新密码至少6位", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The two new entries are compared after trimming, so "abcdef" and "abcdef " count as
            // equal.
            if (newPwd != confirmPwd) {
                Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 调用后端接口修改密码
            updateProfileWithOldPassword(field.key, newPwd, oldPwd) { success, message ->
                if (success) {
                    // On success only a message is shown. The row value is left unchanged because
                    // it only ever holds the mask.
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            }
        }

        dialog.show()
    }

    /**
     * 通用修改字段接口调用（用于用户名、简介、性别等不需要额外验证的字段）
     */
    private fun updateProfile(field: String, value: String, callback: (Boolean, String) -> Unit) {
        // A user id of zero or less is treated as not signed in. The callback then runs at once
        // with a failure, and no request is sent.
        val userId = UserSession.getUserId()
        if (userId <= 0) {
            callback(false, "请先登录")
            return
        }

        // The request body is {user_id, field, value}. The field is the row key, for example
        // "bio".
        val params = JSONObject().apply {
            put("user_id", userId)
            put("field", field)
            put("value", value)
        }

        // All three update helpers post to this same endpoint. They differ only in the extra key
        // they add: none here, "captcha", or "old_password".
        HttpClient.post("update_profile.php", params, object : HttpClient.Callback {
            override fun onSuccess(data: JSONObject) {
                // If the response has no "message", the default success text is used.
                val message = data.optString("message", "修改成功")
                // The caller's callback runs first, so the row and list are updated before the
                // session is refreshed from the response.
                callback(true, message)
                // 用返回的用户数据刷新会话
                updateUserSession(data)
            }

            override fun onError(message: String) {
                callback(false, message)
                // The failure goes to the caller's callback first. Then a second toast is shown
                // here with the "请求失败" prefix.
                Toast.makeText(this@EditProfileActivity, "请求失败: $message", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * 需要验证码的字段修改接口调用（用于邮箱修改等需要额外验证的字段）
     */
    private fun updateProfileWithCaptcha(
        field: String,
        value: String,
        captcha: String,
        callback: (Boolean, String) -> Unit
    ) {
        // This uses the same not-signed-in check as updateProfile.
        val userId = UserSession.getUserId()
        if (userId <= 0) {
            callback(false, "请先登录")
            return
        }

        // Same body as updateProfile, plus the captcha the user typed.
        val params = JSONObject().apply {
            put("user_id", userId)
            put("field", field)
            put("value", value)
            put("captcha", captcha)
        }

        // Same response handling as updateProfile: callback first, then session refresh.
        HttpClient.post("update_profile.php", params, object : HttpClient.Callback {
            override fun onSuccess(data: JSONObject) {
                val message = data.optString("message", "修改成功")
                callback(true, message)
                // 用返回的用户数据刷新会话
                updateUserSession(data)
            }

            // Same failure handling as updateProfile.
            override fun onError(message: String) {
                callback(false, message)
                Toast.makeText(this@EditProfileActivity, "请求失败: $message", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * 需要原始密码验证的字段修改接口调用（用于密码修改等）
     */
    private fun updateProfileWithOldPassword(
        field: String,
        value: String,
        oldPassword: String,
        callback: (Boolean, String) -> Unit
    ) {
        // This uses the same not-signed-in check as updateProfile.
        val userId = UserSession.getUserId()
        if (userId <= 0) {
            callback(false, "请先登录")
            return
        }

        // "value" carries the new password, and "old_password" carries the current one.
        val params = JSONObject().apply {
            put("user_id", userId)
            put("field", field)
            put("value", value)
            put("old_password", oldPassword)
        }

        // Same endpoint and response handling as the other two update helpers.
        HttpClient.post("update_profile.php", params, object : HttpClient.Callback {
            override fun onSuccess(data: JSONObject) {
                val message = data.optString("message", "修改成功")
                callback(true, message)
                // 用返回的用户数据刷新会话
                updateUserSession(data)
            }

            override fun onError(message: String) {
                callback(false, message)
                Toast.makeText(this@EditProfileActivity, "请求失败: $message", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * 从后端返回的用户数据更新本地会话
     */
    fun updateUserSession(data: JSONObject) {
        // The user data is expected under a nested "data" object. If it is missing or not an
        // object, the session is left as it was.
        val dataObj = data.optJSONObject("data") ?: return
        val updateMap = mutableMapOf<String, String>()
        // Only these four keys are taken from the response. Any other keys in "data" are ignored.
        if (dataObj.has("username")) updateMap["username"] = dataObj.getString("username")
        if (dataObj.has("bio")) updateMap["bio"] = dataObj.getString("bio")
        if (dataObj.has("gender")) updateMap["gender"] = dataObj.getString("gender")
        if (dataObj.has("email")) updateMap["email"] = dataObj.getString("email")
        // If the response has none of the four keys, nothing is rewritten.
        if (updateMap.isEmpty()) return
        // This builds a full snapshot of the current session and then overlays the returned values
        // before passing it to login. For example, a response of {"data":{"bio":"hi"}} changes
        // only bio and keeps every other entry as the session had it.
        val currentData = mutableMapOf(
            "user_id" to UserSession.getUserId(),
            "username" to UserSession.getUsername(),
            "nickname" to UserSession.getNickname(),
            "email" to UserSession.getEmail(),
            "bio" to UserSession.getBio(),
            "gender" to UserSession.getGender(),
            "points" to UserSession.getPoints(),
            "balance" to UserSession.getBalance(),
            "created_at" to UserSession.getCreatedAt()
        )
        // putAll overwrites the matching keys with the server's values and leaves the rest
        // untouched.
        currentData.putAll(updateMap)
        UserSession.login(currentData)
    }

    /**
     * 调用发送验证码接口（复用忘记密码接口）
     */
    private fun sendCaptcha(email: String, callback: (Boolean, String) -> Unit) {
        // The only parameter is the email address the code should be sent to.
        val params = JSONObject().apply {
            put("email", email)
        }

        // This posts to the forgot-password endpoint, which sends the code to the given address.
        HttpClient.post("forgot_password.php", params, object : HttpClient.Callback {
            override fun onSuccess(data: JSONObject) {
                val message = data.optString("message", "验证码已发送")
                callback(true, message)
                // The caller's callback runs before this extra toast. The toast repeats the server
                // message with a prefix.
                Toast.makeText(this@EditProfileActivity, "验证码已发送: $message", Toast.LENGTH_SHORT).show()
            }

            // On failure the callback runs first, then a prefixed error toast is shown.
            override fun onError(message: String) {
                callback(false, message)
                Toast.makeText(this@EditProfileActivity, "请求失败: $message", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * 编辑字段 RecyclerView 适配器
     */
    inner class EditFieldAdapter(
        private val fields: List<EditField>,
        private val onItemClick: (EditField) -> Unit
    ) : RecyclerView.Adapter<EditFieldAdapter.ViewHolder>() {

        /**
         * Every row uses the same item layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_edit_field, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The row object itself is captured, not a copy, so a dialog opened from this row
            // changes this exact entry of editFields.
            val field = fields[position]
            holder.tvLabel.text = field.label
            holder.tvValue.text = field.value

            // The click listener is reset on every bind because recycled views would otherwise
            // keep a listener for another row.
            holder.itemView.setOnClickListener { onItemClick(field) }
        }

        /**
         * The row count follows the shared list, which always holds the five rows built in
         * buildEditFields.
         */
        override fun getItemCount(): Int = fields.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Both views are looked up once per holder and then reused on every bind.
             */
            val tvLabel: TextView = itemView.findViewById(R.id.tvLabel)
            val tvValue: TextView = itemView.findViewById(R.id.tvValue)
        }
    }
}
