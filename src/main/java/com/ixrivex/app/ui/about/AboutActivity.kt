/*
 * The about screen: the installed version, the announcement and update checks (the same code
 * MainActivity runs after start), sharing the app through the system share sheet and opening the
 * backend's website.
 */
package com.ixrivex.app.ui.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.ixrivex.app.R
import com.ixrivex.app.checkAnnouncement
import com.ixrivex.app.checkUpdate
import com.ixrivex.app.databinding.ActivityAboutBinding
import com.ixrivex.app.network.HttpClient
import com.ixrivex.app.utils.AnnouncementManager

class AboutActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAboutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.tvVersion.text = "版本 ${packageManager.getPackageInfo(packageName, 0).versionName}"

        // AnnouncementDialog reads the shown/voted state, as on the main screen.
        AnnouncementManager.init(this)
        binding.itemAnnouncement.setOnClickListener { checkAnnouncement() }
        binding.itemCheckUpdate.setOnClickListener {
            checkUpdate { hasUpdate ->
                if (!hasUpdate) Toast.makeText(this, "已是最新版本", Toast.LENGTH_SHORT).show()
            }
        }

        binding.itemShare.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, "${getString(R.string.app_name)} ${HttpClient.BASE_URL}")
            }
            startActivity(Intent.createChooser(intent, "分享应用"))
        }

        binding.itemWebsite.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(HttpClient.BASE_URL)))
        }
    }
}
