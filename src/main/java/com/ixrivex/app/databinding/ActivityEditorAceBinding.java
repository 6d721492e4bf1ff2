/*
 * Wraps an editor layout rooted in a LinearLayout that holds run and save image buttons, a
 * material toolbar, a file-path label and a WebView. Callers get an instance from inflate, which
 * creates the tree and forwards it to bind, or call bind directly on an existing tree. bind
 * requires all five children and throws with the resource name of the first one it cannot find.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.ixrivex.app.R;

public final class ActivityEditorAceBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final ImageView btnRun;
    public final ImageView btnSave;
    public final MaterialToolbar toolbar;
    public final TextView tvFilePath;
    /**
     * Looked up by ID like the other children; this class only holds the reference and does no
     * WebView setup.
     */
    public final WebView webView;

    private ActivityEditorAceBinding(LinearLayout rootView, ImageView btnRun, ImageView btnSave,
                                     MaterialToolbar toolbar, TextView tvFilePath, WebView webView) {
        this.rootView = rootView;
        this.btnRun = btnRun;
        this.btnSave = btnSave;
        this.toolbar = toolbar;
        this.tvFilePath = tvFilePath;
        this.webView = webView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityEditorAceBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityEditorAceBinding inflate(LayoutInflater inflater,
                                                   ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here; a null parent combined with attachToParent
        // true fails at addView.
        View root = inflater.inflate(R.layout.activity_editor_ace, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityEditorAceBinding bind(View rootView) {
        int id;
        // id is reassigned before each lookup, so it always names the view whose check broke out
        // of this block.
        missingId: {
            id = R.id.btnRun;
            ImageView btnRun = ViewBindings.findChildViewById(rootView, id);
            if (btnRun == null) {
                break missingId;
            }
            id = R.id.btnSave;
            ImageView btnSave = ViewBindings.findChildViewById(rootView, id);
            if (btnSave == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.tvFilePath;
            TextView tvFilePath = ViewBindings.findChildViewById(rootView, id);
            if (tvFilePath == null) {
                break missingId;
            }
            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // Reached only when every lookup above succeeded, because every failure breaks out of
            // the labeled block first.
            return new ActivityEditorAceBinding((LinearLayout) rootView, btnRun, btnSave, toolbar, tvFilePath, webView);
        }
        // Stops the NullPointerException message from showing a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
