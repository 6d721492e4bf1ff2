/*
 * Shows a fixed catalogue of tools in a list and opens one tool at a time in a single detail panel
 * that shares the screen slot with the list. Tapping a list row calls showTool, which fills the
 * reused panel from that Tool and wires the action button to executeTool. executeTool either runs
 * the environment check or sends one GET request on a background thread, using the tool's URL
 * builder. It then posts the text or decoded image back to the main thread. Only one of the list
 * or the panel is visible at a time, and the action button stays disabled while a request is
 * running. A result that arrives after another tool has been opened is dropped.
 */
package com.ixrivex.app.ui.editor

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrivex.app.R
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class ToolsActivity : AppCompatActivity() {

    /**
     * Describes one tool. needInput controls whether the input row is shown and whether an empty
     * input is rejected. isImage chooses between decoding the response as a bitmap or reading it
     * as text. buildUrl receives the trimmed input, or an empty string when there is no input row,
     * and returns the address to request.
     */
    data class Tool(
        val name: String,
        val desc: String,
        val icon: String,
        val inputLabel: String,
        val inputHint: String,
        val actionText: String,
        val needInput: Boolean,
        val isImage: Boolean,
        val defaultValue: String = "",
        val buildUrl: (String) -> String
    )

    /**
     * List order is the adapter position, so a tapped row index maps straight to an entry here.
     * Tools that take input pass it through URLEncoder, so an input such as "a b&c" reaches the
     * query as "a+b%26c" and cannot add extra parameters.
     */
    private val tools = listOf(
        Tool("必应美图", "每日高清壁纸", "", "", "", "加载壁纸",
            needInput = false, isImage = true,
            buildUrl = { "https://api.xkzil.com/API/wallpaper/bingbzz.php?idx=random&n=1&resolution=UHD&format=raw" }),

        Tool("WHOIS查询", "域名信息查询", "", "域名", "example.com", "查询", true, false,
            buildUrl = { domain ->
                "https://api.xkzil.com/API/tools/web-whois.php?domain=${
                    URLEncoder.encode(domain, "UTF-8")
                }&type=text"
            }),

        Tool("QQ头像", "获取QQ头像", "", "QQ号码", "123456789", "获取头像", true, true,
            buildUrl = { qq ->
                "https://api.xkzil.com/API/tools/qq-avatar.php?qq=${
                    URLEncoder.encode(qq, "UTF-8")
                }&size=140&type=image"
            }),

        Tool("网址转二维码", "生成二维码", "", "网址", "https://example.com", "生成二维码", true, true,
            defaultValue = "https://www.baidu.com",
            buildUrl = { url ->
                "https://api.xkzil.com/API/tools/url_to_qrcode_local.php?url=${
                    URLEncoder.encode(url, "UTF-8")
                }&size=400&type=image"
            }),

        Tool("网页爬取", "爬取静态资源", "", "网址", "https://example.com", "爬取资源", true, false,
            buildUrl = { url -> url }),

        Tool("编译环境", "检测并配置 Java/Kotlin 编译环境", "", "", "", "检测环境", false, false,
            buildUrl = { "" }),
    )

    /**
     * All four views are assigned in onCreate, before anything else reads them.
     */
    private lateinit var toolbar: Toolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var detailContainer: ViewGroup
    private lateinit var detailView: View
    private var currentTool = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.WHITE
        setContentView(R.layout.activity_tools)
        toolbar = findViewById(R.id.toolbar)
        recyclerView = findViewById(R.id.toolsRecyclerView)
        detailContainer = findViewById(R.id.toolDetailContainer)
        toolbar.setNavigationOnClickListener { finish() }
        // The detail panel is inflated once and reused for every tool, so showTool must overwrite
        // every field that differs between tools.
        detailView = LayoutInflater.from(this).inflate(R.layout.tool_detail, detailContainer, false)
        detailContainer.addView(detailView)
        detailView.findViewById<TextView>(R.id.btnBack).setOnClickListener { showList() }
        setupRecyclerView()
        showList()
    }

    private fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = ToolAdapter(tools) { position -> showTool(position) }
    }

    private fun showList() {
        recyclerView.visibility = View.VISIBLE
        detailContainer.visibility = View.GONE
    }

    /**
     * Resets the title, labels, result area and status to a clean waiting state before any request
     * is made. The input text is only replaced when the tool has a default value, so other tools
     * keep whatever the field last held.
     */
    private fun showTool(position: Int) {
        currentTool = position
        recyclerView.visibility = View.GONE
        detailContainer.visibility = View.VISIBLE
        val tool = tools[position]
        detailView.findViewById<TextView>(R.id.tvTitle).text = tool.name
        detailView.findViewById<TextView>(R.id.labelInput).text = tool.inputLabel
        val etInput = detailView.findViewById<EditText>(R.id.etInput)
        etInput.hint = tool.inputHint
        detailView.findViewById<Button>(R.id.btnAction).text = tool.actionText
        detailView.findViewById<Button>(R.id.btnAction).isEnabled = true
        detailView.findViewById<TextView>(R.id.tvResult).text = "等待执行..."
        detailView.findViewById<TextView>(R.id.tvResult).visibility = View.VISIBLE
        detailView.findViewById<ImageView>(R.id.ivResult).visibility = View.GONE
        detailView.findViewById<TextView>(R.id.tvStatus).text = "就绪"
        detailView.findViewById<TextView>(R.id.tvStatus).setTextColor(getColor(R.color.text_secondary))
        if (!tool.needInput) {
            detailView.findViewById<View>(R.id.inputArea).visibility = View.GONE
        } else {
            detailView.findViewById<View>(R.id.inputArea).visibility = View.VISIBLE
        }
        // Setting the listener again here also undoes the download-guide listener that the
        // environment check installs, so reopening a tool restores its normal action.
        detailView.findViewById<Button>(R.id.btnAction).setOnClickListener { executeTool(position) }
        // For example, the QR tool fills the field with its default address so it can run without
        // any typing.
        if (tool.defaultValue.isNotEmpty()) {
            etInput.setText(tool.defaultValue)
        }
    }

    /**
     * Reads the current input at click time, not when the panel was opened, so edits made after
     * opening are used.
     */
    private fun executeTool(position: Int) {
        val tool = tools[position]
        val etInput = detailView.findViewById<EditText>(R.id.etInput)
        val input = etInput.text.toString().trim()
        val tvResult = detailView.findViewById<TextView>(R.id.tvResult)
        val ivResult = detailView.findViewById<ImageView>(R.id.ivResult)
        val tvStatus = detailView.findViewById<TextView>(R.id.tvStatus)
        val btnAction = detailView.findViewById<Button>(R.id.btnAction)

        // The environment tool is matched by its exact name and handled before the empty-input
        // check and the URL builder, because its builder returns an empty string that cannot be
        // requested.
        when (tool.name) {
            "编译环境" -> {
                handleCompileEnvironment(tvResult, tvStatus, btnAction)
                return
            }
        }

        if (tool.needInput && input.isEmpty()) {
            Toast.makeText(this, "请输入${tool.inputLabel}", Toast.LENGTH_SHORT).show()
            return
        }

        tvResult.visibility = View.VISIBLE
        ivResult.visibility = View.GONE
        tvResult.text = "加载中..."
        tvStatus.text = "加载中..."
        tvStatus.setTextColor(Color.GRAY)
        // Disabling the button keeps a second request from starting until one of the posted
        // callbacks below enables it again. Every branch, including the exception branch, does
        // this.
        btnAction.isEnabled = false

        val url = tool.buildUrl(input)
        // Network access runs off the main thread. Each result is posted through a Handler on the
        // main looper because the views may only be changed there.
        Thread {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                // Each timeout is 15000 ms, so a stalled connect or read fails after about 15
                // seconds and ends in the exception branch.
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.requestMethod = "GET"
                val responseCode = conn.responseCode
                // Any status other than 200, such as a redirect or a 404, goes to the failure
                // branch and shows the code, for example "HTTP 404".
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (tool.isImage) {
                        val stream = conn.inputStream
                        // decodeStream returns null when the body is not an image it can decode.
                        // That null is checked on the main thread to choose the failure message.
                        val bitmap = BitmapFactory.decodeStream(stream)
                        stream.close()
                        conn.disconnect()
                        Handler(Looper.getMainLooper()).post {
                            if (currentTool != position) return@post // another tool is open now
                            if (bitmap != null) {
                                ivResult.visibility = View.VISIBLE
                                tvResult.visibility = View.GONE
                                ivResult.setImageBitmap(bitmap)
                                tvStatus.text = "加载成功"
                                // The ARGB literal is a Long in Kotlin because it is above
                                // Int.MAX_VALUE, so toInt gives the signed color int that
                                // setTextColor expects.
                                tvStatus.setTextColor(0xFF27AE60.toInt())
                            } else {
                                tvResult.text = "图片加载失败"
                                tvResult.visibility = View.VISIBLE
                                tvStatus.text = "加载失败"
                                tvStatus.setTextColor(0xFFE44D26.toInt())
                            }
                            btnAction.isEnabled = true
                        }
                    } else {
                        val text = conn.inputStream.bufferedReader().readText()
                        conn.disconnect()
                        Handler(Looper.getMainLooper()).post {
                            if (currentTool != position) return@post // another tool is open now
                            // An empty body with a 200 status still counts as complete and shows a
                            // placeholder instead of a blank result.
                            tvResult.text = if (text.isNotEmpty()) text else "无结果"
                            tvStatus.text = "✅ 执行完成"
                            tvStatus.setTextColor(0xFF27AE60.toInt())
                            btnAction.isEnabled = true
                        }
                    }
                } else {
                    conn.disconnect()
                    Handler(Looper.getMainLooper()).post {
                        if (currentTool != position) return@post // another tool is open now
                        tvResult.text = "请求失败: HTTP ${responseCode}"
                        tvStatus.text = "请求失败"
                        tvStatus.setTextColor(0xFFE44D26.toInt())
                        btnAction.isEnabled = true
                    }
                }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    if (currentTool != position) return@post // another tool is open now
                    // Exceptions with no message show the text "null" after the prefix.
                    tvResult.text = "错误: ${e.message}"
                    tvStatus.text = "错误"
                    tvStatus.setTextColor(0xFFE44D26.toInt())
                    btnAction.isEnabled = true
                }
            }
        }.start()
    }

    /**
     * The manager is created and its check is run on a background thread. After that, both status
     * lines and the button are updated on the main thread.
     */
    private fun handleCompileEnvironment(
        tvResult: TextView,
        tvStatus: TextView,
        btnAction: Button
    ) {
        val position = currentTool
        btnAction.isEnabled = false
        tvResult.text = "正在检测编译环境..."
        tvStatus.text = "检测中..."
        tvStatus.setTextColor(Color.GRAY)

        Thread {
            try {
                val manager = CompileManager(this)
                manager.checkEnvironment()
                val summary = manager.getStatusSummary()
                Handler(Looper.getMainLooper()).post {
                    if (currentTool != position) return@post // another tool is open now
                    tvResult.text = summary
                    // isCompileReady picks both the status wording and its color, so a ready
                    // environment and an unready one are shown differently.
                    tvStatus.text = if (manager.isCompileReady()) "编译环境已就绪" else "需要配置环境"
                    tvStatus.setTextColor(if (manager.isCompileReady()) 0xFF27AE60.toInt() else 0xFFE67E22.toInt())
                    btnAction.isEnabled = true
                    // On success the button is relabeled and now opens the manager's guide instead
                    // of running the check again. This lasts until showTool rebinds it.
                    btnAction.text = "配置环境"
                    btnAction.setOnClickListener { manager.openDownloadGuide() }
                }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    if (currentTool != position) return@post // another tool is open now
                    // The failure text tells the user which external app to install; the button is
                    // enabled again but keeps its check action.
                    tvResult.text = "检测失败: ${e.message}\n\n请确保 Termux 已安装"
                    tvStatus.text = "检测失败"
                    tvStatus.setTextColor(0xFFE44D26.toInt())
                    btnAction.isEnabled = true
                }
            }
        }.start()
    }

    /**
     * Binds each Tool to a row and reports the tapped position back to the activity through
     * onItemClick.
     */
    inner class ToolAdapter(
        private val tools: List<Tool>,
        private val onItemClick: (Int) -> Unit
    ) : RecyclerView.Adapter<ToolAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvIcon: TextView = itemView.findViewById(R.id.tvIcon)
            val tvName: TextView = itemView.findViewById(R.id.tvName)
            val tvDesc: TextView = itemView.findViewById(R.id.tvDesc)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_tool, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val tool = tools[position]
            holder.tvIcon.text = tool.icon
            holder.tvName.text = tool.name
            holder.tvDesc.text = tool.desc
            // The click captures the position at bind time. This matches the tools list, because
            // the list never changes.
            holder.itemView.setOnClickListener { onItemClick(position) }
        }

        override fun getItemCount() = tools.size
    }
}
