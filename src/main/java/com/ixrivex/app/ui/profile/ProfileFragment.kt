/*
 * Starts ProfileActivity as soon as its view exists and finishes the host activity. It also shows
 * a project count, an author name and the app version. onViewCreated launches the activity and
 * calls finish, then binds nullable view fields, wires the settings label and calls updateInfo,
 * which onResume calls again. updateInfo counts the directories under the 灵码项目 folder in internal
 * storage and takes the first usable author line from their .project_info files.
 */
package com.ixrivex.app.ui.profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.ixrivex.app.R
import com.ixrivex.app.ui.editor.ProfileActivity
import com.ixrivex.app.ui.settings.SettingsActivity

import java.io.File

/**
 * 个人主页 Fragment - 跳转到 ProfileActivity
 */
class ProfileFragment : Fragment() {

    /**
     * These are nullable and updated through safe calls, so an ID missing from the layout turns
     * its update into a no-op.
     */
    private var tvUsername: TextView? = null
    private var tvVersion: TextView? = null
    private var tvProjectCount: TextView? = null
    private var tvSettings: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 直接跳转到 ProfileActivity
        val intent = Intent(requireContext(), ProfileActivity::class.java)
        startActivity(intent)
        // finish does not return from this method, so the view binding and updateInfo below still
        // run.
        requireActivity().finish()

        tvUsername = view.findViewById(R.id.tvUsername)
        tvVersion = view.findViewById(R.id.tvVersion)
        tvProjectCount = view.findViewById(R.id.tvProjectCount)
        tvSettings = view.findViewById(R.id.tvSettings)

        // 设置点击事件
        tvSettings?.setOnClickListener {
            val intent = Intent(requireContext(), SettingsActivity::class.java)
            startActivity(intent)
        }

        updateInfo()
    }

    override fun onResume() {
        super.onResume()
        updateInfo()
    }

    private fun updateInfo() {
        // 更新项目数量
        val projectRoot = File(requireContext().filesDir, "灵码项目")
        // listFiles returns null when the folder is absent or unreadable, which gives an empty
        // list and a count of "0". Plain files are not counted.
        val projects = projectRoot.listFiles()?.filter { it.isDirectory } ?: emptyList()
        tvProjectCount?.text = "${projects.size}"

        // 更新用户名
        if (projects.isNotEmpty()) {
            // The first directory with an accepted author wins, in whatever order listFiles
            // returned them. If none matches, tvUsername keeps its previous text.
            for (dir in projects) {
                val infoFile = File(dir, ".project_info")
                if (infoFile.exists()) {
                    try {
                        val info = infoFile.readText()
                        // The pattern finds the first match. Because .+ stops at a line break, it
                        // captures the rest of that line, for example "作者: Lin " gives "Lin" after
                        // trimming.
                        val authorMatch = Regex("作者: (.+)").find(info)
                        if (authorMatch != null) {
                            val author = authorMatch.groupValues[1].trim()
                            if (author.isNotEmpty() && author != "作者") {
                                tvUsername?.text = author
                                break
                            }
                        }
                    } catch (e: Exception) {
                        // 忽略
                    }
                }
            }
        }

        // 更新版本号
        try {
            val packageInfo = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
            // Only the bare version name is shown, with no prefix. A null name or a failed lookup
            // shows "1.0".
            tvVersion?.text = packageInfo.versionName ?: "1.0"
        } catch (e: Exception) {
            tvVersion?.text = "1.0"
        }
    }
}
