/*
 * Hosts the main screen: a ViewPager2 of four fragments driven by a custom bottom bar whose tabs
 * map to pages by list position, with a page-change callback keeping the tab tint in step. On a
 * fresh start a splash view is laid over the root, animated, then faded out, and only then is the
 * bottom bar shown; a recreated activity skips the splash. About 1.5 seconds after creation it
 * asks the server for an update. Only when no newer version is offered, or the user defers it,
 * does it ask for an announcement. Pressing back twice within two seconds closes the whole task.
 */
package com.ixrivex.app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2

import com.ixrivex.app.adapters.ViewPagerAdapter
import com.ixrivex.app.databinding.ActivityMainBinding
import com.ixrivex.app.network.HttpClient
import com.ixrivex.app.ui.editor.EditorFragment
import com.ixrivex.app.ui.files.FilesFragment
import com.ixrivex.app.ui.me.MeFragment
import com.ixrivex.app.ui.terminal.TerminalFragment
import com.ixrivex.app.utils.AnnouncementDialog
import com.ixrivex.app.utils.AnnouncementManager
import com.ixrivex.app.utils.UserSession

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Every other method reads views through this, so none of them may run before it is inflated
     * in onCreate.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * True once the splash has run or the activity is being recreated, so the splash never plays
     * twice for the same screen.
     */
    private var isSplashShown = false
    /**
     * Time in milliseconds of the last back press that only showed the exit hint; it starts at 0,
     * so the first press always falls outside the 2-second window.
     */
    private var backPressedTime = 0L
    /**
     * Runs the splash fade and the delayed update check; its pending posts are dropped in
     * onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初始化用户会话
        UserSession.init(this)

        // Any saved state means the activity is being recreated, so the splash is treated as
        // already shown; the stored flag itself is not read here.
        if (savedInstanceState != null) {
            isSplashShown = true
        }

        // 白色状态栏和导航栏，亮色图标
        window.statusBarColor = getColor(R.color.white)
        window.navigationBarColor = getColor(R.color.white)
        // The light status bar flag gives dark status icons that stay visible on the white bar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Setup底部导航
        binding.bottomNavContainer.visibility = View.GONE

        // Page order here sets which index each tab selects and which tint slot updateTabSelection
        // uses, so the fragment, tab, icon and label lists must keep the same order.
        val fragments = listOf(
            EditorFragment(),
            FilesFragment(),
            TerminalFragment(),
            MeFragment()
        )

        binding.viewPager.adapter = ViewPagerAdapter(this, fragments)

        val tabs = listOf(binding.tabHome, binding.tabDiscover, binding.tabMessage, binding.tabProfile)
        // Each click listener captures its own index, so tapping the third tab selects the third
        // page.
        tabs.forEachIndexed { index, tab ->
            tab.setOnClickListener {
                binding.viewPager.currentItem = index
            }
        }

        // Swipes change the page without any tab click, so this callback keeps the tint correct
        // for both swipes and taps.
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateTabSelection(position)
            }
        })

        // Tints the first tab right away, so the bar is correct before any page event arrives.
        updateTabSelection(0)

        // The bottom bar stays hidden while the splash covers the screen; the end of the splash's
        // fade-out makes it visible.
        if (!isSplashShown) {
            showSplashScreen()
        } else {
            binding.bottomNavContainer.visibility = View.VISIBLE
        }

        // 初始化公告管理器并检查更新和公告
        AnnouncementManager.init(this)
        // 延迟1.5秒后检查更新和公告
        handler.postDelayed({
            // Posted to the main looper, so the update and announcement dialogs are started from
            // the UI thread.
            checkUpdateAndAnnouncement()
        }, 1500)
    }

    /**
     * 检查更新和公告
     */
    private fun checkUpdateAndAnnouncement() {
        // 先检查更新，如果有更新则显示更新对话框
        checkUpdate { hasUpdate ->
            if (!hasUpdate) {
                // 没有更新时才检查公告
                checkAnnouncement()
            }
        }
    }

    private fun showSplashScreen() {
        // Set first, so a later call in this instance does not add a second splash.
        isSplashShown = true

        // Splash期间保持白色状态栏
        window.statusBarColor = getColor(R.color.white)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // Create and show splash view programmatically
        val splashView = layoutInflater.inflate(R.layout.activity_splash, null)
        (binding.root as? FrameLayout)?.addView(splashView)

        // Start預缓存 WebView
        AceWebViewCache.init(this) {
            // WebView ready
        }

        // Animate logo
        val logoImage = splashView.findViewById<View>(R.id.logoImage)
        // Scales from half size to full size around the logo's centre, together with an 800 ms
        // fade-in.
        val scaleAnim = ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 800
        }
        val alphaAnim = AlphaAnimation(0f, 1f).apply {
            duration = 800
        }
        val animSet = AnimationSet(true).apply {
            addAnimation(scaleAnim)
            addAnimation(alphaAnim)
            // fillAfter keeps the logo at full size and full opacity after the animation ends.
            fillAfter = true
        }
        logoImage.startAnimation(animSet)

        // After 2.5s: fade out splash and恢复沉浸式状态栏
        handler.postDelayed({
            // At 2.5 seconds the splash fades for 400 ms, so the bottom bar appears about 2.9
            // seconds after the splash starts.
            val fadeOut = AlphaAnimation(1f, 0f).apply {
                duration = 400
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}
                    // Removing the splash and showing the bottom bar wait for the fade to end, so
                    // the splash does not vanish abruptly.
                    override fun onAnimationEnd(animation: Animation?) {
                        (binding.root as? FrameLayout)?.removeView(splashView)

                        // 恢复沉浸式状态栏（亮色图标）
                        window.statusBarColor = getColor(R.color.white)
                        window.navigationBarColor = getColor(R.color.white)
                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

                        binding.bottomNavContainer.visibility = View.VISIBLE
                    }
                    override fun onAnimationRepeat(animation: Animation?) {}
                })
            }
            splashView.startAnimation(fadeOut)
        }, 2500)
    }

    private fun updateTabSelection(selectedIndex: Int) {
        val icons = listOf(binding.iconHome, binding.iconDiscover, binding.iconMessage, binding.iconProfile)
        val labels = listOf(binding.labelHome, binding.labelDiscover, binding.labelMessage, binding.labelProfile)

        // Icons and labels share their index with the tabs. The selected one gets the primary
        // colour and all others dark grey.
        icons.forEachIndexed { index, icon ->
            val isSelected = index == selectedIndex
            val color = getColor(if (isSelected) R.color.primary else android.R.color.darker_gray)
            icon.setColorFilter(color)
            labels[index].setTextColor(color)
        }
    }

    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        // Example: a first press at 10000 ms stores that time; a press at 11500 ms (1500 ms later)
        // exits, while one at 12500 ms shows the hint again and restarts the window.
        if (currentTime - backPressedTime < 2000) {
            // 2秒内再按一次，退出应用
            finishAffinity()
        } else {
            // 第一次按，显示提示
            backPressedTime = currentTime
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("splash_shown", isSplashShown)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A rotated or closed screen must not start the update check or fade a splash.
        handler.removeCallbacksAndMessages(null)
    }
}

// The update and announcement checks extend any activity, so AboutActivity runs this same code.
/**
 * 检查应用更新
 */
fun AppCompatActivity.checkUpdate(callback: (Boolean) -> Unit) {
    // Every failure path, including a throw before the request is sent, reports false, so the
    // announcement check still runs.
    try {
        val params = JSONObject()

        HttpClient.post("check_update.php", params, object : HttpClient.Callback {
            override fun onSuccess(data: JSONObject) {
                // A reply that arrives after the screen closed shows no dialog and reports nothing.
                if (isFinishing || isDestroyed) return
                try {
                    // A response counts only when success is true and data is an object;
                    // anything else reports no update.
                    val success = data.optBoolean("success", false)
                    val updateData = data.optJSONObject("data")

                    if (success && updateData != null) {
                        // 检查是否有新版本
                        val latestVersionCode = updateData.optInt("version_code", 0)
                        val currentVersionCode = getCurrentVersionCode()

                        // Example: a server version_code of 12 against an installed 10 shows
                        // the dialog. A missing version_code reads as 0 and never exceeds a
                        // positive installed code.
                        if (latestVersionCode > currentVersionCode) {
                            val title = updateData.optString("title", "发现新版本")
                            val content = updateData.optString("content", "")
                            val isForce = updateData.optBoolean("is_force", false)
                            val downloadUrl = updateData.optString("download_url", "")
                            val versionName = updateData.optString("version_name", "")
                            val updateSize = updateData.optString("update_size", "")

                            showUpdateDialog(title, content, isForce, downloadUrl, versionName, updateSize)
                            // Reporting true stops checkUpdateAndAnnouncement from fetching
                            // the announcement, and the return skips the false callback below.
                            callback(true)
                            return
                        }
                    }
                    callback(false)
                } catch (e: Exception) {
                    // 静默处理错误
                    callback(false)
                }
            }

            override fun onError(message: String) {
                // 静默处理更新检查失败
                callback(false)
            }
        })
    } catch (e: Exception) {
        // 静默处理错误
        callback(false)
    }
}

/**
 * 获取当前版本号
 */
private fun AppCompatActivity.getCurrentVersionCode(): Int {
    return try {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // longVersionCode keeps the major version in its upper 32 bits; toInt keeps only
            // the lower 32.
            packageInfo.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode
        }
    } catch (e: Exception) {
        // If the package lookup throws, the installed code is taken as 1, so any server
        // version_code of 2 or more counts as newer.
        1
    }
}

/**
 * 显示更新对话框
 */
private fun AppCompatActivity.showUpdateDialog(
    title: String,
    content: String,
    isForce: Boolean,
    downloadUrl: String,
    versionName: String,
    updateSize: String
) {
    // A forced update cannot be dismissed with back or by tapping outside the dialog.
    val builder = AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage("$content\n\n版本: $versionName\n大小: $updateSize")
        .setCancelable(!isForce)

    // The positive button only hands the URL to an external viewer. With an empty URL it does
    // nothing but close the dialog.
    builder.setPositiveButton(if (isForce) "立即更新" else "更新") { _, _ ->
        if (downloadUrl.isNotEmpty()) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "无法打开下载链接", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Only optional updates get a deferral button. Deferring is the one path from an offered
    // update to the announcement check.
    if (!isForce) {
        builder.setNegativeButton("稍后") { _, _ ->
            // 用户选择稍后更新，继续检查公告
            checkAnnouncement()
        }
    }

    builder.show()
}

/**
 * 检查并显示公告
 */
fun AppCompatActivity.checkAnnouncement() {
    try {
        val params = JSONObject()

        HttpClient.post("announcement.php", params, object : HttpClient.Callback {
            override fun onSuccess(data: JSONObject) {
                if (isFinishing || isDestroyed) return
                try {
                    val success = data.optBoolean("success", false)
                    val announcementData = data.optJSONObject("data")

                    // A null result from parseAnnouncement means no dialog is shown.
                    if (success && announcementData != null) {
                        val announcement = AnnouncementManager.parseAnnouncement(announcementData)
                        if (announcement != null) {
                            AnnouncementDialog.showAnnouncement(
                                this@checkAnnouncement,
                                announcement,
                                object : AnnouncementDialog.AnnouncementCallback {
                                    override fun onConfirm() {
                                    }

                                    override fun onCancel() {
                                    }

                                    override fun onVote(option: String) {
                                    }
                                }
                            )
                        }
                    }
                } catch (e: Exception) {
                }
            }

            // Request errors here, like parsing errors above, are dropped without any message
            // to the user.
            override fun onError(message: String) {
            }
        })
    } catch (e: Exception) {
    }
}
