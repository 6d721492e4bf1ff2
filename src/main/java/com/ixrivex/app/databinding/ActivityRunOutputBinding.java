/*
 * Wraps the run-output layout (activity_run_output), whose root is a LinearLayout: the toolbar
 * with its log, copy and stop actions, the status line, the output text in its ScrollView, the
 * FrameLayout that takes the HTML preview WebView, and the input field with its send button. bind
 * looks up every child by resource ID and builds the instance only when all are found.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrivex.app.R;

/**
 * ViewBinding for activity_run_output layout
 */
public final class ActivityRunOutputBinding implements ViewBinding {
    /**
     * Typed LinearLayout because bind casts the root it receives to LinearLayout. A root of
     * another type throws ClassCastException after all the lookups pass.
     */
    private final LinearLayout rootView;

    /**
     * Ten public child views, all non-null, because bind constructs the binding only after it
     * finds every one of them by resource ID.
     */
    public final TextView btnCopy;
    public final TextView btnLog;
    /**
     * btnSend is typed Button, while the copy, log and stop actions are TextViews. Each lookup is
     * assigned to its declared type, so a layout that gives one of these IDs a different view type
     * fails with ClassCastException.
     */
    public final Button btnSend;
    public final TextView btnStop;
    public final FrameLayout contentContainer;
    public final EditText etInput;
    public final ScrollView scrollView;
    public final Toolbar toolbar;
    public final TextView tvOutput;
    public final TextView tvStatus;

    /**
     * Private; bind is its only caller.
     */
    private ActivityRunOutputBinding(LinearLayout rootView, TextView btnCopy, TextView btnLog,
            Button btnSend, TextView btnStop, FrameLayout contentContainer, EditText etInput,
            ScrollView scrollView, Toolbar toolbar, TextView tvOutput, TextView tvStatus) {
        this.rootView = rootView;
        this.btnCopy = btnCopy;
        this.btnLog = btnLog;
        this.btnSend = btnSend;
        this.btnStop = btnStop;
        this.contentContainer = contentContainer;
        this.etInput = etInput;
        this.scrollView = scrollView;
        this.toolbar = toolbar;
        this.tvOutput = tvOutput;
        this.tvStatus = tvStatus;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityRunOutputBinding inflate(LayoutInflater inflater) {
        // No parent, so the root's layout params are left to whoever attaches it.
        return inflate(inflater, null, false);
    }

    public static ActivityRunOutputBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // attachToParent is applied by hand below rather than by the inflater, so a null parent is
        // valid only with attachToParent false.
        View root = inflater.inflate(R.layout.activity_run_output, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityRunOutputBinding bind(View rootView) {
        // Tracks the ID being looked up. A failed lookup breaks out with the ID still set, so the
        // message below names that view.
        int id;
        // Lookups run in field order from btnCopy to tvStatus, and the first one that returns null
        // ends the block. For example, a layout lacking both etInput and toolbar reports etInput.
        missingId: {
            id = R.id.btnCopy;
            // Returns null when no view under rootView carries this ID.
            TextView btnCopy = ViewBindings.findChildViewById(rootView, id);
            if (btnCopy == null) {
                break missingId;
            }
            id = R.id.btnLog;
            TextView btnLog = ViewBindings.findChildViewById(rootView, id);
            if (btnLog == null) {
                break missingId;
            }
            id = R.id.btnSend;
            Button btnSend = ViewBindings.findChildViewById(rootView, id);
            if (btnSend == null) {
                break missingId;
            }
            id = R.id.btnStop;
            TextView btnStop = ViewBindings.findChildViewById(rootView, id);
            if (btnStop == null) {
                break missingId;
            }
            id = R.id.contentContainer;
            FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
            if (contentContainer == null) {
                break missingId;
            }
            id = R.id.etInput;
            EditText etInput = ViewBindings.findChildViewById(rootView, id);
            if (etInput == null) {
                break missingId;
            }
            id = R.id.scrollView;
            ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.tvOutput;
            TextView tvOutput = ViewBindings.findChildViewById(rootView, id);
            if (tvOutput == null) {
                break missingId;
            }
            id = R.id.tvStatus;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            // Reached only when all ten lookups succeeded.
            return new ActivityRunOutputBinding((LinearLayout) rootView, btnCopy, btnLog, btnSend,
                    btnStop, contentContainer, etInput, scrollView, toolbar, tvOutput, tvStatus);
        }
        // Converts the ID into its resource name, so the message names the missing view instead of
        // an integer.
        String missingId = rootView.getResources().getResourceName(id);
        // NullPointerException is what callers of bind see for any missing child.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
