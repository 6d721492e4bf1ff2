/*
 * A code-editing widget: a horizontal row with a line-number gutter on the left and an EditText
 * nested inside a ScrollView and a HorizontalScrollView on the right. Every edit goes through one
 * TextWatcher, which passes the whole text to onTextChanged, rebuilds the gutter numbers, and
 * reports the line and cursor offset to onCursorChanged. The gutter sits outside the scroll
 * containers, so its vertical offset is copied from the ScrollView whenever that ScrollView
 * scrolls. Touches on the container are sorted into drags, which scroll both containers by hand,
 * and taps, which focus the editor and ask for the soft keyboard.
 */
package com.ixrivex.app.ui.editor

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ixrivex.app.R

import kotlin.math.abs

/**
 * 代码编辑器视图 - 基于 EditText
 */
class EditorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * The gutter holds "1\n2\n…" up to the line count and is scrolled by hand to match
     * verticalScrollView, because it is not inside that ScrollView.
     */
    private lateinit var lineNumberView: TextView
    private lateinit var codeEditText: EditText
    private lateinit var verticalScrollView: ScrollView
    private lateinit var horizontalScrollView: HorizontalScrollView

    /**
     * Called with the entire current text on every change, not just the changed range.
     */
    var onTextChanged: ((String) -> Unit)? = null
    /**
     * The arguments are the 1-based line holding the cursor and the raw selectionStart offset.
     */
    var onCursorChanged: ((Int, Int) -> Unit)? = null

    /**
     * The value is in sp, as the TextView.textSize setter expects; tabSize is the number of spaces
     * one Tab key inserts.
     */
    private var fontSize = 14f
    private var tabSize = 4
    /**
     * isScrolling records whether the current gesture has moved; the touch-down coordinates are
     * moved forward after each scroll step, so each move scrolls only by the distance since the
     * last step.
     */
    private var isScrolling = false
    private var touchDownX = 0f
    private var touchDownY = 0f

    /**
     * Views must exist before listeners reference them, and setCode runs last so its setText
     * passes through the watcher and gutter already in place.
     */
    init {
        orientation = HORIZONTAL
        setBackgroundColor(Color.parseColor("#1E1E1E"))
        createLineNumberView()
        createEditor()
        setupListeners()
        setupTouchHandler()
        setCode("// 点击文件打开", "text")
    }

    private fun createLineNumberView() {
        lineNumberView = TextView(context).apply {
            setTextColor(Color.parseColor("#888888"))
            typeface = Typeface.MONOSPACE
            textSize = fontSize
            gravity = Gravity.TOP or Gravity.END
            setPadding(dp(4), dp(2), dp(6), dp(2))
            background = ContextCompat.getDrawable(context, R.drawable.line_number_bg)
            minWidth = dp(28)
            text = "1"
            textAlignment = TEXT_ALIGNMENT_VIEW_END
            setIncludeFontPadding(false)
            // Both views use the same monospace face, textSize, extra spacing and no font padding,
            // so each gutter number stays level with its code row.
            setLineSpacing(dp(2).toFloat(), 1f)
        }
        addView(lineNumberView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    private fun createEditor() {
        verticalScrollView = ScrollView(context).apply {
            layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = false
            setBackgroundColor(Color.TRANSPARENT)
            // The scroll containers refuse focus so that focus and key events go to the EditText.
            isFocusable = false
            isFocusableInTouchMode = false
        }
        horizontalScrollView = HorizontalScrollView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            isHorizontalScrollBarEnabled = true
            isVerticalScrollBarEnabled = false
            setBackgroundColor(Color.TRANSPARENT)
            isFocusable = false
            isFocusableInTouchMode = false
        }
        codeEditText = EditText(context).apply {
            setTextColor(Color.parseColor("#D4D4D4"))
            typeface = Typeface.MONOSPACE
            textSize = fontSize
            gravity = Gravity.TOP or Gravity.START
            setPadding(dp(8), dp(2), dp(8), dp(2))
            background = null  // 完全透明，没有默认高亮
            inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE
            // Long lines scroll sideways instead of wrapping, so one code line is always one
            // gutter row.
            setHorizontallyScrolling(true)
            setLineSpacing(dp(2).toFloat(), 1f)
            hint = "// 输入代码..."
            setHintTextColor(Color.parseColor("#666666"))
            setIncludeFontPadding(false)
            // A minimum width of twice the screen width makes the content wider than the
            // HorizontalScrollView, even when every line is short.
            minWidth = resources.displayMetrics.widthPixels * 2
            // 确保 EditText 始终可以获取焦点和键盘输入
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            isFocusable = true
            isFocusableInTouchMode = true
        }
        horizontalScrollView.addView(codeEditText)
        verticalScrollView.addView(horizontalScrollView)
        // Zero width with weight 1 gives the editor all the width the gutter leaves.
        addView(verticalScrollView, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        // 滚动时同步行号（监听挂在 ScrollView 自身，不留在窗口上）
        verticalScrollView.setOnScrollChangeListener { _, _, _, _, _ -> syncLineNumberScroll() }
    }

    private fun setupListeners() {
        codeEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onTextChanged?.invoke(s?.toString() ?: "")
            }
            // This runs after the edit is applied, so the line count and selectionStart reflect
            // the new text; selectionStart is -1 when there is no cursor, and then no cursor event
            // is sent.
            override fun afterTextChanged(s: Editable?) {
                updateLineNumbers()
                val p = codeEditText.selectionStart
                if (p >= 0) onCursorChanged?.invoke(getCurrentLine(), p)
            }
        })
        // Tab/Enter 特殊处理
        codeEditText.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Returning true consumes the key, so the EditText does not insert its own
                // character; the helpers edit the Editable instead, which still fires the
                // TextWatcher.
                when (keyCode) {
                    KeyEvent.KEYCODE_TAB -> { insertTab(); true }
                    KeyEvent.KEYCODE_ENTER -> { insertNewLineWithIndent(); true }
                    else -> false
                }
            } else false
        }
        // 点击编辑器时获取焦点
        codeEditText.setOnClickListener {
            codeEditText.requestFocus()
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(codeEditText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun setupTouchHandler() {
        // 在容器上处理触摸：拖动时手动滚动，轻点时唤起键盘
        setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchDownX = event.x
                    touchDownY = event.y
                    isScrolling = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.x - touchDownX
                    val dy = event.y - touchDownY
                    val adx = abs(dx)
                    val ady = abs(dy)
                    // Movement of more than 2 px on either axis turns the gesture into a scroll,
                    // and a scroll gesture never opens the keyboard on release.
                    if (adx > 2 || ady > 2) {
                        isScrolling = true
                        // 手动驱动滚动
                        verticalScrollView.smoothScrollBy(0, -dy.toInt())
                        horizontalScrollView.smoothScrollBy(-dx.toInt(), 0)
                        touchDownX = event.x
                        touchDownY = event.y
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // A gesture with no qualifying move counts as a tap.
                    if (!isScrolling) {
                        // 没有滚动，触发编辑器获取焦点
                        codeEditText.requestFocus()
                        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showSoftInput(codeEditText, InputMethodManager.SHOW_IMPLICIT)
                    }
                    isScrolling = false
                    true
                }
                else -> false
            }
        }
        // 允许获取焦点
        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = true
    }

    /**
     * Inserts tabSize spaces at selectionStart and ignores selectionEnd, so any selected text is
     * kept; with p=10 and tabSize 4 the cursor lands at 14.
     */
    private fun insertTab() {
        val e = codeEditText.text ?: return
        val p = codeEditText.selectionStart
        if (p >= 0 && p <= e.length) { e.insert(p, " ".repeat(tabSize)); codeEditText.setSelection(p + tabSize) }
    }

    private fun insertNewLineWithIndent() {
        val e = codeEditText.text ?: return
        val p = codeEditText.selectionStart
        if (p < 0 || p > e.length) return
        // Walks back from the cursor to the character after the previous newline, or to 0 on the
        // first line.
        var s = p; while (s > 0 && e[s-1] != '\n') s--
        val line = e.subSequence(s, p).toString()
        // Only leading spaces count as indent: for the line "    foo(" the indent is 4, the
        // inserted text is "\n" plus 4 spaces (5 characters), and the cursor moves to p+5.
        val indent = line.takeWhile { it == ' ' }.length
        val ins = "\n" + " ".repeat(indent)
        e.insert(p, ins); codeEditText.setSelection(p + ins.length)
    }

    private fun updateLineNumbers() {
        // split keeps trailing empty pieces, so "a\n" counts 2 lines and empty text counts 1; the
        // whole gutter string is rebuilt on every edit.
        val c = codeEditText.text.toString(); val n = c.split("\n").size
        val sb = StringBuilder(); for (i in 1..n) sb.append("$i\n")
        lineNumberView.text = sb.toString(); syncLineNumberScroll()
    }

    private fun syncLineNumberScroll() {
        val sy = verticalScrollView.scrollY
        // Scrolls the gutter only when its offset differs, which avoids redundant scrollTo calls.
        if (lineNumberView.scrollY != sy) lineNumberView.scrollTo(0, sy)
    }

    private fun getCurrentLine(): Int {
        val p = codeEditText.selectionStart; val c = codeEditText.text.toString()
        // Counts newlines before the cursor and starts from 1: for "ab\ncd" with p=4 the result is
        // 2, and when p is -1 the loop is empty and the result is 1.
        var l = 1; for (i in 0 until p) if (i < c.length && c[i] == '\n') l++; return l
    }

    /**
     * The product is truncated, so dp(2) at density 2.75 gives 5 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    // ===== 公开 API =====
    fun setCode(code: String, lang: String = "text") {
        // setText fires the TextWatcher, so onTextChanged and onCursorChanged receive the new
        // code. It is coloured by lang on a fresh builder first, because highlight strips every
        // span, including the EditText's own watchers.
        codeEditText.setText(SpannableStringBuilder(code).also { SyntaxHighlighter.highlight(it, lang) })
        codeEditText.setSelection(0)
        updateLineNumbers()
        // Resets both axes so a newly loaded file starts at the top-left.
        verticalScrollView.scrollTo(0, 0)
        horizontalScrollView.scrollTo(0, 0)
    }

    fun getCode(): String = codeEditText.text.toString()

    /**
     * The gutter and the editor get the same size so the rows keep lining up; the gutter is then
     * rebuilt.
     */
    fun setFontSize(size: Float) {
        fontSize = size
        codeEditText.textSize = size
        lineNumberView.textSize = size
        updateLineNumbers()
    }

    /**
     * Changes only the container background, the code text colour, the gutter text colour and the
     * gutter drawable.
     */
    fun setDarkTheme(dark: Boolean) {
        val bg = if (dark) "#1E1E1E" else "#FFFFFF"
        val tc = if (dark) "#D4D4D4" else "#000000"
        setBackgroundColor(Color.parseColor(bg))
        codeEditText.setTextColor(Color.parseColor(tc))
        lineNumberView.setTextColor(Color.parseColor(if (dark) "#888888" else "#666666"))
        lineNumberView.background = ContextCompat.getDrawable(context,
            if (dark) R.drawable.line_number_bg else R.drawable.line_number_bg_light)
    }

    /**
     * Gives out the inner EditText itself, so text changes made through it still pass through the
     * TextWatcher and update the gutter.
     */
    fun getEditText(): EditText = codeEditText

    /**
     * 请求编辑器获取焦点并显示键盘
     */
    fun requestEditorFocus() {
        // Follows the same focus-then-showSoftInput path as a tap on the container.
        codeEditText.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(codeEditText, InputMethodManager.SHOW_IMPLICIT)
    }
}
