/*
 * Shows shared projects in a two-column grid, loaded from the server and filtered locally by tab.
 * loadProjects posts a request through HttpClient, rebuilds allProjects from the response's "data"
 * array, then calls filterProjects with the current tab, which refills filteredProjects in place.
 * The adapter holds filteredProjects itself, so that list is only ever cleared and refilled, never
 * replaced, and notifyDataSetChanged follows each refill. switchTab only re-filters the cached
 * list and restyles the tabs, with no network call. onCreate assigns the views and the adapter
 * before the first loadProjects, because the callbacks use them.
 */
package com.ixrivex.app.ui.editor

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixrivex.app.R
import com.ixrivex.app.network.HttpClient
import com.ixrivex.app.utils.UserSession
import org.json.JSONObject

class ShareSpaceActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var tabAll: TextView
    private lateinit var tabHot: TextView
    private lateinit var tabLatest: TextView
    private lateinit var tabMine: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    
    private lateinit var adapter: ProjectAdapter
    /**
     * Holds one of "all", "hot", "latest" or "mine", and is reapplied after every load so a
     * refresh keeps the chosen tab.
     */
    private var currentTab = "all"
    /**
     * Stops overlapping requests; both HttpClient callbacks clear it again.
     */
    private var isLoading = false
    
    // 所有项目缓存
    private val allProjects = mutableListOf<ProjectItem>()
    // 过滤后的项目
    private val filteredProjects = mutableListOf<ProjectItem>()
    
    /**
     * One card's data; isMine is worked out at parse time against the session user id, and
     * coverColor is drawn again on every load, so a card's color can change after a refresh.
     */
    data class ProjectItem(
        val id: Int,
        val name: String,
        val desc: String,
        val author: String,
        val language: String,
        val isHot: Boolean,
        val isMine: Boolean,
        val coverColor: Int
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_space)
        
        // 设置状态栏深色图标
        window.statusBarColor = android.graphics.Color.WHITE
        window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        
        // 返回按钮
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        
        // 个人中心按钮
        findViewById<android.view.View>(R.id.btnProfile).setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        
        // 上传按钮
        findViewById<android.view.View>(R.id.btnUpload).setOnClickListener {
            startActivity(Intent(this, UploadProjectActivity::class.java))
        }
        
        recyclerView = findViewById(R.id.rvProjects)
        tvEmpty = findViewById(R.id.tvEmpty)
        tabAll = findViewById(R.id.tabAll)
        tabHot = findViewById(R.id.tabHot)
        tabLatest = findViewById(R.id.tabLatest)
        tabMine = findViewById(R.id.tabMine)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        
        swipeRefresh.setColorSchemeResources(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
        
        // Pull-to-refresh reuses loadProjects; if a load is already running the call returns at
        // once, and the spinner stays until that request's callback clears it.
        swipeRefresh.setOnRefreshListener {
            loadProjects()
        }
        
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        // The adapter gets filteredProjects by reference, so whatever filterProjects puts in that
        // list is what the grid shows; a tap only shows a toast with the project name.
        adapter = ProjectAdapter(filteredProjects) { project ->
            Toast.makeText(this, "查看项目: ${project.name}", Toast.LENGTH_SHORT).show()
        }
        recyclerView.adapter = adapter
        
        // Tab 切换
        tabAll.setOnClickListener { switchTab("all") }
        tabHot.setOnClickListener { switchTab("hot") }
        tabLatest.setOnClickListener { switchTab("latest") }
        tabMine.setOnClickListener { switchTab("mine") }
        
        loadProjects()
    }
    
    private fun switchTab(tab: String) {
        currentTab = tab
        filterProjects(tab)
        
        // 更新 Tab 样式
        val tabs = listOf(tabAll, tabHot, tabLatest, tabMine)
        // Parallel to tabs: index i here must name the tab at index i there, e.g. tabHot at 1
        // pairs with "hot".
        val tabIds = listOf("all", "hot", "latest", "mine")
        
        tabs.forEachIndexed { index, textView ->
            val isSelected = tabIds[index] == tab
            textView.setTextColor(
                if (isSelected) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#666666")
            )
            textView.background = if (isSelected) {
                getDrawable(R.drawable.tab_selected)
            } else {
                getDrawable(R.drawable.tab_unselected)
            }
        }
    }
    
    /**
     * Rebuilds filteredProjects from the cache; "latest" orders by id descending and keeps at most
     * ten, e.g. ids 3, 12, 7 become 12, 7, 3, and a tab string that matches no branch leaves the
     * list empty.
     */
    private fun filterProjects(tab: String) {
        filteredProjects.clear()
        when (tab) {
            "all" -> filteredProjects.addAll(allProjects)
            "hot" -> filteredProjects.addAll(allProjects.filter { it.isHot })
            "latest" -> filteredProjects.addAll(allProjects.sortedByDescending { it.id }.take(10))
            "mine" -> filteredProjects.addAll(allProjects.filter { it.isMine })
        }
        adapter.notifyDataSetChanged()
        
        tvEmpty.text = "暂无共享项目\n点击右上角上传你的项目"
        // The empty message shows only when the filtered list has no items, so it also appears
        // after a failed load.
        tvEmpty.visibility = if (filteredProjects.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
    }
    
    private fun loadProjects() {
        // 防止重复请求
        if (isLoading) return
        isLoading = true
        
        // A user id of 0 or below counts as no logged-in user: user_id is left out of the request
        // and no project is marked as mine.
        val userId = UserSession.getUserId()
        val data = JSONObject().apply {
            put("type", "all")
            if (userId > 0) put("user_id", userId)
        }
        
        HttpClient.post("get_projects.php", data, object : HttpClient.Callback {
            override fun onSuccess(response: JSONObject) {
                isLoading = false
                swipeRefresh.isRefreshing = false
                
                val array = response.optJSONArray("data")
                // A response without a "data" array leaves allProjects and the grid as they were;
                // only the loading flag and spinner are reset.
                if (array != null) {
                    allProjects.clear()
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        val id = obj.optInt("id")
                        val name = obj.optString("name", "未命名项目")
                        val desc = obj.optString("description", "")
                        val author = obj.optString("author", "用户")
                        val language = obj.optString("language", "未知")
                        // optInt gives 0 for a missing user_id, so the userId > 0 check keeps such
                        // rows from matching when the session id is also 0.
                        val isMine = obj.optInt("user_id") == userId && userId > 0
                        
                        allProjects.add(ProjectItem(
                            id = id,
                            name = name,
                            desc = desc,
                            author = author,
                            language = language,
                            isHot = false,
                            isMine = isMine,
                            coverColor = randomColor()
                        ))
                    }
                    
                    // Reapplies the selected tab so the refreshed data appears under the same
                    // filter.
                    filterProjects(currentTab)
                }
            }
            
            override fun onError(error: String) {
                isLoading = false
                swipeRefresh.isRefreshing = false
                Toast.makeText(this@ShareSpaceActivity, "加载失败: $error", Toast.LENGTH_SHORT).show()
                // On failure the cache is emptied, so the grid shows the empty message instead of
                // the previous projects, next to a toast with the error.
                allProjects.clear()
                filterProjects(currentTab)
            }
        })
    }
    
    /**
     * Picks one of ten fixed colors at random; the list is rebuilt on every call.
     */
    private fun randomColor(): Int {
        val colors = listOf(
            "#FF6B6B", "#4ECDC4", "#45B7D1", "#96CEB4", "#FFEAA7",
            "#DDA0DD", "#FF9A76", "#6799FF", "#FF6B8A", "#00D2D3"
        )
        return android.graphics.Color.parseColor(colors.random())
    }

    /**
     * Inner class so it can use the activity's layoutInflater when creating rows.
     */
    inner class ProjectAdapter(
        private val projects: List<ProjectItem>,
        private val onItemClick: (ProjectItem) -> Unit
    ) : RecyclerView.Adapter<ProjectAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.item_share_project, parent, false)
            return ViewHolder(view)
        }

        /**
         * The language badge color is looked up by exact name, so any language not in the map,
         * including the default "未知", falls back to grey; the map is rebuilt on every bind.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val project = projects[position]
            holder.tvName.text = project.name
            holder.tvDesc.text = project.desc
            holder.tvAuthor.text = "👤 ${project.author}"
            holder.tvLanguage.text = project.language
            holder.vCover.setBackgroundColor(project.coverColor)
            
            // 语言颜色映射
            val langColors = mapOf(
                "Kotlin" to "#7F52FF",
                "Java" to "#007396",
                "Python" to "#3776AB",
                "JavaScript" to "#F7DF1E",
                "HTML" to "#E44D26",
                "Go" to "#00ADD8",
                "Rust" to "#DEA584",
                "Swift" to "#FA7343",
                "C++" to "#00599C",
                "PHP" to "#777BB4"
            )
            holder.tvLanguage.setBackgroundColor(
                android.graphics.Color.parseColor(langColors[project.language] ?: "#666666")
            )
            
            // Set again on every bind so a recycled row reports the project now at its position.
            holder.itemView.setOnClickListener { onItemClick(project) }
        }

        override fun getItemCount(): Int = projects.size

        /**
         * Looks up the child views once when the row is created, so binding does not repeat
         * findViewById.
         */
        inner class ViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {
            val vCover: android.view.View = itemView.findViewById(R.id.vCover)
            val tvName: TextView = itemView.findViewById(R.id.tvName)
            val tvDesc: TextView = itemView.findViewById(R.id.tvDesc)
            val tvAuthor: TextView = itemView.findViewById(R.id.tvAuthor)
            val tvLanguage: TextView = itemView.findViewById(R.id.tvLanguage)
        }
    }
}
