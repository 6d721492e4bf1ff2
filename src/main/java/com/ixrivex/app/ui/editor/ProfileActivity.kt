/*
 * Shows the signed-in user's profile screen: nickname, ID and bio read from UserSession, an avatar
 * loaded from app storage, and a two-column grid of the user's projects fetched from the server.
 * onCreate wires the views, displayUserInfo fills the text, and loadMyProjects posts a request
 * whose callback refills the shared myProjects list. The adapter reads that same list, so the list
 * is changed in place and the grid is then notified. onResume re-reads the session so the text
 * fields are refreshed on each return to the screen. If the request fails, generated sample
 * projects fill the list instead.
 */
package com.ixrivex.app.ui.editor

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixrivex.app.R
import com.ixrivex.app.utils.UserSession

import java.io.File
import java.util.Random

import org.json.JSONObject

/**
 * 我的 - 个人中心页面
 */
class ProfileActivity : AppCompatActivity() {

    private lateinit var tvNickname: TextView
    private lateinit var tvUserId: TextView
    private lateinit var tvBio: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: ProjectAdapter
    /**
     * The adapter holds this same instance, so loadMyProjects and generateMockData change its
     * contents rather than replacing it, and updateStats reads its size.
     */
    private val myProjects = mutableListOf<ProjectItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        
        // 初始化用户会话
        UserSession.init(this)
        
        // 适配沉浸式状态栏
        window.statusBarColor = Color.WHITE
        // The suppression covers systemUiVisibility, a deprecated flag API; the light-status-bar
        // flag draws dark status icons so they stay visible on the white bar.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        
        // 设置 Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The navigation icon closes this screen instead of going to a parent activity.
        toolbar.setNavigationOnClickListener { finish() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "我的"
        
        // 加载头像
        loadAvatar()
        
        // 点击头像 - 显示选择对话框
        findViewById<ImageView>(R.id.ivAvatar).setOnClickListener {
            showAvatarChangeDialog()
        }
        
        // 初始化视图
        tvNickname = findViewById(R.id.tvNickname)
        tvUserId = findViewById(R.id.tvUserId)
        tvBio = findViewById(R.id.tvBio)
        recyclerView = findViewById(R.id.rvMyProjects)
        tvEmpty = findViewById(R.id.tvEmpty)
        
        // The five views above must be assigned first, because reading a lateinit field before
        // assignment throws.
        displayUserInfo()
        
        // 初始化 RecyclerView
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        loadMyProjects()
        // The adapter gets the myProjects list itself, so items added later appear after a notify;
        // tapping a card only shows a toast with the project name.
        adapter = ProjectAdapter(myProjects) { project ->
            Toast.makeText(this, "查看项目: ${project.name}", Toast.LENGTH_SHORT).show()
        }
        recyclerView.adapter = adapter
        // Shows the current list size, which can be 0 here; the success and error callbacks call
        // this again after the list is filled.
        updateStats()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_profile, menu)
        // Returning true makes the inflated menu show.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Opens EditProfileActivity; when the user comes back, onResume redraws the nickname,
            // ID and bio.
            R.id.action_edit -> {
                // 打开编辑资料页面
                val intent = Intent(this, EditProfileActivity::class.java)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * 页面恢复时刷新用户信息
     */
    override fun onResume() {
        super.onResume()
        // Only the text fields are refreshed here; the avatar and the project list load once in
        // onCreate.
        displayUserInfo()
    }

    /**
     * 显示用户信息
     */
    private fun displayUserInfo() {
        val nickname = UserSession.getNickname()
        val username = UserSession.getUsername()
        val bio = UserSession.getBio()
        val userId = UserSession.getUserId()
        
        // 显示昵称，如果昵称为空则显示用户名
        tvNickname.text = when {
            nickname.isNotEmpty() -> nickname
            username.isEmpty() -> "用户"
            else -> username
        }
        tvUserId.text = "ID: $userId"
        tvBio.text = if (bio.isEmpty()) "这个人很懒，什么都没写~" else bio
    }
    
    private fun loadMyProjects() {
        val userId = UserSession.getUserId()
        // A user ID of 0 or below counts as not signed in; the request is skipped, the list stays
        // empty and the project count stays 0.
        if (userId <= 0) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        
        val params = JSONObject()
        params.put("type", "my")
        params.put("user_id", userId)
        
        // Sends a JSON body with type "my" and the user ID; the callback reads the project array
        // from the "data" key of the response.
        com.ixrivex.app.network.HttpClient.post("get_projects.php", params, object : com.ixrivex.app.network.HttpClient.Callback {
            override fun onSuccess(data: JSONObject) {
                val projectsArray = data.optJSONArray("data")
                // Without a "data" array nothing changes: the list, grid, empty text and counts
                // keep their earlier state.
                if (projectsArray != null) {
                    // Clearing first means a repeated load replaces earlier results instead of
                    // appending duplicates.
                    myProjects.clear()
                    for (i in 0 until projectsArray.length()) {
                        val item = projectsArray.getJSONObject(i)
                        // Missing fields fall back to defaults through optInt and optString, e.g.
                        // no "id" gives 0 and no "name" gives "未命名项目". The cover color is drawn at
                        // random on each load, so it can differ between loads.
                        val project = ProjectItem(
                            id = item.optInt("id"),
                            name = item.optString("name", "未命名项目"),
                            desc = item.optString("description", ""),
                            author = item.optString("author", "用户"),
                            language = item.optString("language", "未知"),
                            coverColor = randomColor()
                        )
                        myProjects.add(project)
                    }
                    // View updates go through runOnUiThread, so they run on the main thread
                    // whichever thread calls onSuccess.
                    runOnUiThread { 
                        adapter.notifyDataSetChanged()
                        tvEmpty.text = "暂无项目\n点击右上角上传你的项目"
                        // The empty text shows only when the server returned zero projects.
                        tvEmpty.visibility = if (myProjects.isEmpty()) View.VISIBLE else View.GONE
                        updateStats() // 更新统计数字
                    }
                }
            }
            override fun onError(message: String) {
                runOnUiThread { 
                    Toast.makeText(this@ProfileActivity, "加载失败: $message", Toast.LENGTH_SHORT).show()
                    // On error, eight generated sample projects are appended to the list in place
                    // of server data.
                    generateMockData()
                }
            }
        })
    }
    
    /**
     * 更新统计数字
     */
    private fun updateStats() {
        // Looks up the three count views on each call; only the project count comes from data, the
        // other two always show a dash.
        val tvProjectCount = findViewById<TextView>(R.id.tvProjectCount)
        val tvStarCount = findViewById<TextView>(R.id.tvStarCount)
        val tvFollowCount = findViewById<TextView>(R.id.tvFollowCount)
        
        // 实际项目数量
        tvProjectCount.text = myProjects.size.toString()
        tvStarCount.text = "-"
        tvFollowCount.text = "-"
    }

    /**
     * 加载用户头像
     */
    private fun loadAvatar() {
        val ivAvatar = findViewById<ImageView>(R.id.ivAvatar)
        
        // 优先从内部存储加载头像
        val internalAvatarFile = File(filesDir, "avatar.jpg")
        // Search order: the saved copy in filesDir, then a copy from a fixed external path into
        // filesDir, then the placeholder drawable. decodeFile returns null for an unreadable
        // image, which falls through to the next step.
        if (internalAvatarFile.exists()) {
            try {
                val bitmap = BitmapFactory.decodeFile(internalAvatarFile.absolutePath)
                if (bitmap != null) {
                    ivAvatar.setImageBitmap(bitmap)
                    return
                }
            } catch (e: Exception) {
                // 加载失败，继续尝试其他方式
            }
        }
        
        // 尝试从固定路径复制到内部存储
        val sourcePath = "/storage/emulated/0/下载/Photo/browser/e7a75cad3e5729ade938ae02761458d1ff44619f29e19a96870cecfb17c69617.0.JPG"
        val sourceFile = File(sourcePath)
        
        if (sourceFile.exists()) {
            try {
                // Copying overwrites avatar.jpg, so a saved copy that failed to decode above is
                // replaced; once a copy decodes, later launches stop at the first branch.
                sourceFile.copyTo(internalAvatarFile, overwrite = true)
                val bitmap = BitmapFactory.decodeFile(internalAvatarFile.absolutePath)
                if (bitmap != null) {
                    ivAvatar.setImageBitmap(bitmap)
                    return
                }
            } catch (e: Exception) {
                // 复制失败
            }
        }
        
        // 使用默认头像
        ivAvatar.setImageResource(R.drawable.ic_avatar_placeholder)
    }
    
    /**
     * 显示修改头像对话框
     */
    private fun showAvatarChangeDialog() {
        // which indexes into options: 0 and 1 only show toasts, and 2 matches no branch, so
        // choosing it just closes the dialog.
        val options = arrayOf("拍照", "从相册选择", "取消")
        
        android.app.AlertDialog.Builder(this)
            .setTitle("修改头像")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> Toast.makeText(this, "拍照功能开发中", Toast.LENGTH_SHORT).show()
                    1 -> Toast.makeText(this, "从相册选择功能开发中", Toast.LENGTH_SHORT).show()
                    // 第三个选项是取消，不用做任何事
                }
            }
            .show()
    }

    private fun showUploadDialog() {
        // One OK button with a null listener, which only dismisses the dialog.
        android.app.AlertDialog.Builder(this)
            .setTitle("上传项目")
            .setMessage("上传功能开发中，\n请提供接口参数格式")
            .setPositiveButton("确定", null)
            .show()
    }

    private fun generateMockData() {
        val languages = listOf("Kotlin", "Java", "Python", "JavaScript", "HTML", "Go", "Rust", "Swift", "C++", "PHP")
        val names = listOf("灵码编辑器", "AI助手", "笔记应用", "天气助手", "计算器", "图片编辑器", "音乐播放器", "视频剪辑", "健身追踪", "记账本")
        val descs = listOf("一个轻量级代码编辑器，支持多种语言", "智能AI助手，帮你解决各种问题", "简洁高效的笔记应用", "实时天气查询应用", "多功能计算器工具")
        val authors = listOf("灵码用户")
        val random = Random()
        
        // Creates projects with IDs 1 to 8; the index is added to the name, so repeated random
        // picks stay distinct, e.g. "计算器 3" and "计算器 7".
        for (i in 1..8) {
            val lang = languages[random.nextInt(languages.size)]
            myProjects.add(ProjectItem(
                id = i,
                name = "${names[random.nextInt(names.size)]} $i",
                desc = descs[random.nextInt(descs.size)],
                author = authors[0],
                language = lang,
                coverColor = randomColor()
            ))
        }
        // Eight items were just added, so this always hides the empty text.
        tvEmpty.visibility = if (myProjects.isEmpty()) View.VISIBLE else View.GONE
        adapter.notifyDataChanged()
        updateStats()
    }
    
    /**
     * Picks one of ten fixed #RRGGBB colors with a new Random on each call and returns it as an
     * ARGB int.
     */
    private fun randomColor(): Int {
        val colors = listOf("#FF6B6B", "#4ECDC4", "#45B7D1", "#96CEB4", "#FFEAA7", 
                           "#DDA0DD", "#FF9A76", "#6799FF", "#FF6B8A", "#00D2D3")
        return Color.parseColor(colors[Random().nextInt(colors.size)])
    }

    // RecyclerView 适配器
    inner class ProjectAdapter(
        private val projects: List<ProjectItem>,
        private val onItemClick: (ProjectItem) -> Unit
    ) : RecyclerView.Adapter<ProjectAdapter.ViewHolder>() {

        /**
         * Holds views looked up once per inflated card, so binding does not search the view tree
         * again.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vCover: View = itemView.findViewById(R.id.vCover)
            val tvName: TextView = itemView.findViewById(R.id.tvName)
            val tvDesc: TextView = itemView.findViewById(R.id.tvDesc)
            val tvAuthor: TextView = itemView.findViewById(R.id.tvAuthor)
            val tvLanguage: TextView = itemView.findViewById(R.id.tvLanguage)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // attachToRoot is false because RecyclerView adds the view itself; passing parent
            // still applies the grid's layout params.
            val view = layoutInflater.inflate(R.layout.item_share_project, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val project = projects[position]
            holder.tvName.text = project.name
            holder.tvDesc.text = project.desc
            holder.tvAuthor.text = "👤 ${project.author}"
            holder.tvLanguage.text = project.language
            // The cover uses the color stored on the item, so a card keeps its color when it is
            // rebound during scrolling.
            holder.vCover.setBackgroundColor(project.coverColor)
            
            // 设置语言标签样式
            val langColors = mapOf(
                "Kotlin" to "#7F52FF", "Java" to "#007396", "Python" to "#3776AB",
                "JavaScript" to "#F7DF1E", "HTML" to "#E44D26", "Go" to "#00ADD8",
                "Rust" to "#DEA584", "Swift" to "#FA7343", "C++" to "#00599C", "PHP" to "#777BB4"
            )
            holder.tvLanguage.setBackgroundColor(Color.parseColor(langColors[project.language] ?: "#666666"))
            
            // Set on every bind so a recycled view reports the project now at its position.
            holder.itemView.setOnClickListener { onItemClick(project) }
        }

        override fun getItemCount() = projects.size
        
        /**
         * Wraps notifyDataSetChanged, which rebinds every visible card.
         */
        fun notifyDataChanged() {
            notifyDataSetChanged()
        }
    }
    
    /**
     * Immutable value for one grid card; coverColor is an already parsed ARGB int, not a color
     * string.
     */
    data class ProjectItem(
        val id: Int,
        val name: String,
        val desc: String,
        val author: String,
        val language: String,
        val coverColor: Int
    )
}
