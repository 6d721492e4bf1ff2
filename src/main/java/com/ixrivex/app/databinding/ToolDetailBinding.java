/*
 * Holds typed references to the views of the tool_detail screen under a LinearLayout root: an
 * action button, a back control, an input field with its area and label, a result image and text,
 * a status line and a title. inflate hands the inflated view to bind, which resolves each child by
 * ID and throws with the name of the first one it cannot find.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrivex.app.R;

public final class ToolDetailBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final Button btnAction;

    /**
     * Typed as TextView, not Button, so code that casts it to Button fails at run time.
     */
    public final TextView btnBack;

    public final EditText etInput;

    public final LinearLayout inputArea;

    public final ImageView ivResult;

    public final TextView labelInput;

    public final TextView tvResult;

    public final TextView tvStatus;

    public final TextView tvTitle;

    /**
     * The call in bind must pass arguments in this exact order; several are TextViews, so a swap
     * still compiles.
     */
    private ToolDetailBinding(@NonNull LinearLayout rootView, @NonNull Button btnAction, @NonNull TextView btnBack,
            @NonNull EditText etInput, @NonNull LinearLayout inputArea, @NonNull ImageView ivResult,
            @NonNull TextView labelInput, @NonNull TextView tvResult, @NonNull TextView tvStatus,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnAction = btnAction;
        this.btnBack = btnBack;
        this.etInput = etInput;
        this.inputArea = inputArea;
        this.ivResult = ivResult;
        this.labelInput = labelInput;
        this.tvResult = tvResult;
        this.tvStatus = tvStatus;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ToolDetailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ToolDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passes false and attaches manually so the inflated root, not the parent, is bound.
        View root = inflater.inflate(R.layout.tool_detail, parent, false);
        if (attachToParent) {
            // Throws NullPointerException when attachToParent is true and parent is null.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ToolDetailBinding bind(@NonNull View rootView) {
        int id;
        // Breaks out on the first null lookup; id then names the missing view. The order here
        // decides which absent view is reported first.
        missingId: {
            id = R.id.btnAction;
            Button btnAction = ViewBindings.findChildViewById(rootView, id);
            if (btnAction == null) {
                break missingId;
            }

            id = R.id.btnBack;
            TextView btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.etInput;
            EditText etInput = ViewBindings.findChildViewById(rootView, id);
            if (etInput == null) {
                break missingId;
            }

            id = R.id.inputArea;
            LinearLayout inputArea = ViewBindings.findChildViewById(rootView, id);
            if (inputArea == null) {
                break missingId;
            }

            id = R.id.ivResult;
            ImageView ivResult = ViewBindings.findChildViewById(rootView, id);
            if (ivResult == null) {
                break missingId;
            }

            id = R.id.labelInput;
            TextView labelInput = ViewBindings.findChildViewById(rootView, id);
            if (labelInput == null) {
                break missingId;
            }

            id = R.id.tvResult;
            TextView tvResult = ViewBindings.findChildViewById(rootView, id);
            if (tvResult == null) {
                break missingId;
            }

            id = R.id.tvStatus;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // Casts the root to LinearLayout; a layout with a different root type throws
            // ClassCastException here.
            return new ToolDetailBinding((LinearLayout) rootView, btnAction, btnBack, etInput, inputArea, ivResult,
                    labelInput, tvResult, tvStatus, tvTitle);
        }
        // Builds the exception message from the resource name of the ID that failed, so every
        // successful binding has all fields non-null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
