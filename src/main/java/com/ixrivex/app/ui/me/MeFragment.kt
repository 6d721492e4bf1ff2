/*
 * Shows the user card and a menu of navigation rows on the "me" tab, reading all user data from
 * UserSession. onViewCreated initialises UserSession, binds the views, attaches click listeners
 * and fills in the card and the version label. onResume fills the card again, so a login or
 * profile edit made in a launched activity shows up on return. The user card, projects, remote
 * repository and compiler settings rows send logged-out users to LoginActivity, while settings and
 * about always open their activities.
 */
package com.ixrivex.app.ui.me

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.ixrivex.app.R
import com.ixrivex.app.ui.about.AboutActivity
import com.ixrivex.app.ui.auth.LoginActivity
import com.ixrivex.app.ui.editor.EditProfileActivity
import com.ixrivex.app.ui.editor.ProfileActivity
import com.ixrivex.app.ui.settings.SettingsActivity
import com.ixrivex.app.utils.UserSession

/**
 * 我的 Fragment
 */
class MeFragment : Fragment() {

    /**
     * These are assigned in onViewCreated. loadUserInfo, which onResume also calls, depends on
     * them already being set.
     */
    private lateinit var toolbar: Toolbar
    private lateinit var tvNickname: TextView
    private lateinit var tvUserId: TextView
    private lateinit var tvBio: TextView
    private lateinit var ivAvatar: ImageView
    private lateinit var tvVersion: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_me, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This runs before every other UserSession call in this fragment, including the login
        // checks in the listeners and loadUserInfo.
        UserSession.init(requireContext())

        // 初始化视图
        toolbar = view.findViewById(R.id.toolbar)
        tvNickname = view.findViewById(R.id.tvNickname)
        tvUserId = view.findViewById(R.id.tvUserId)
        tvBio = view.findViewById(R.id.tvBio)
        ivAvatar = view.findViewById(R.id.ivAvatar)
        tvVersion = view.findViewById(R.id.tvVersion)

        // 设置用户信息卡片点击 → 跳转个人主页编辑
        view.findViewById<View>(R.id.cardUserInfo).setOnClickListener {
            // Login state is read at click time, not when the listener is attached, so a login
            // done elsewhere changes the destination without rebinding.
            if (UserSession.isLoggedIn()) {
                val intent = Intent(requireContext(), EditProfileActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(requireContext(), LoginActivity::class.java)
                startActivity(intent)
            }
        }

        // 我的项目
        view.findViewById<View>(R.id.itemMyProjects).setOnClickListener {
            if (UserSession.isLoggedIn()) {
                val intent = Intent(requireContext(), ProfileActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(requireContext(), LoginActivity::class.java)
                startActivity(intent)
            }
        }

        // 远程仓库
        view.findViewById<View>(R.id.itemRemoteRepo).setOnClickListener {
            if (UserSession.isLoggedIn()) {
                // A logged-in user gets only a short toast here, and no activity is started.
                Toast.makeText(requireContext(), "远程仓库管理开发中", Toast.LENGTH_SHORT).show()
            } else {
                val intent = Intent(requireContext(), LoginActivity::class.java)
                startActivity(intent)
            }
        }

        // 编译器设置
        view.findViewById<View>(R.id.itemCompilerSettings).setOnClickListener {
            if (UserSession.isLoggedIn()) {
                Toast.makeText(requireContext(), "编译器设置开发中", Toast.LENGTH_SHORT).show()
            } else {
                val intent = Intent(requireContext(), LoginActivity::class.java)
                startActivity(intent)
            }
        }

        // 设置
        view.findViewById<View>(R.id.itemSettings).setOnClickListener {
            val intent = Intent(requireContext(), SettingsActivity::class.java)
            startActivity(intent)
        }

        // 关于灵码
        view.findViewById<View>(R.id.itemAbout).setOnClickListener {
            val intent = Intent(requireContext(), AboutActivity::class.java)
            startActivity(intent)
        }

        // 加载用户信息
        loadUserInfo()

        // 加载版本号
        loadVersion()
    }

    /**
     * onResume also runs right after the first onViewCreated, so the card is filled twice when the
     * fragment first appears.
     */
    override fun onResume() {
        super.onResume()
        loadUserInfo()
    }

    private fun loadUserInfo() {
        val isLoggedIn = UserSession.isLoggedIn()
        if (isLoggedIn) {
            // Fallback order for the name: nickname "" with username "amy" shows "amy", and both
            // empty shows "用户".
            val nickname = UserSession.getNickname()
            val username = UserSession.getUsername()
            val bio = UserSession.getBio()
            val userId = UserSession.getUserId()

            // 显示昵称优先，没有昵称则显示用户名
            tvNickname.text = if (nickname.isNotEmpty()) nickname else if (username.isNotEmpty()) username else "用户"
            tvUserId.text = "ID: $userId"
            // ifEmpty replaces only a zero-length bio, so a bio made only of spaces is shown as it
            // is.
            tvBio.text = bio.ifEmpty { "这个人很懒，什么都没写~" }
        } else {
            // Every field is overwritten in the logged-out branch, so after a logout the next
            // onResume removes the previous user's data.
            tvNickname.text = "点击登录"
            tvUserId.text = "ID: --"
            tvBio.text = "登录后查看更多信息"
        }
    }

    /**
     * This is called only from onViewCreated, not from onResume. Any exception from the package
     * lookup falls back to "1.0.0", and so does a null versionName.
     */
    private fun loadVersion() {
        try {
            val pInfo = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
            tvVersion.text = "版本 ${pInfo.versionName ?: "1.0.0"}"
        } catch (e: Exception) {
            tvVersion.text = "版本 1.0.0"
        }
    }
}
