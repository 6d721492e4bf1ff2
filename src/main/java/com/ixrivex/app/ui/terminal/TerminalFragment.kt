/*
 * The terminal tab: a command typed in commandInput and sent from the keyboard runs through sh -c
 * in the app's files folder on a worker thread, and the command and its output (stdout and stderr
 * together) are appended to terminalOutput.
 */
package com.ixrivex.app.ui.terminal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.ixrivex.app.R

/**
 * 终端 Fragment
 */
class TerminalFragment : Fragment() {

    private lateinit var terminalOutput: TextView
    private lateinit var commandInput: EditText

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_terminal, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        terminalOutput = view.findViewById(R.id.terminalOutput)
        commandInput = view.findViewById(R.id.commandInput)

        // 键盘上的发送键执行命令
        commandInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                runCommand(commandInput.text.toString().trim())
                true
            } else {
                false
            }
        }
    }

    private fun runCommand(command: String) {
        if (command.isEmpty()) return
        commandInput.setText("")
        terminalOutput.append("$ $command\n")

        val workDir = requireContext().filesDir
        Thread {
            val output = try {
                val process = ProcessBuilder("sh", "-c", command)
                    .directory(workDir)
                    .redirectErrorStream(true)
                    .start()
                // The whole output is read before waitFor, so a full pipe cannot stall the command.
                val text = process.inputStream.bufferedReader().readText()
                process.waitFor()
                text
            } catch (e: Exception) {
                "执行失败: ${e.message}\n"
            }
            // activity is null once the fragment is detached, and then the output is dropped.
            activity?.runOnUiThread { terminalOutput.append(output) }
        }.start()
    }
}
