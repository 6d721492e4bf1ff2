/*
 * Wraps an inflated profile-editing layout rooted in a LinearLayout, holding its RecyclerView and
 * toolbar. The inflate overloads delegate to bind, which resolves both children and throws if
 * either is absent.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrivex.app.R;

/**
 * ViewBinding for activity_edit_profile layout
 */
public final class ActivityEditProfileBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final RecyclerView rvEditItems;
    public final Toolbar toolbar;

    /**
     * Stores the views exactly as given; bind is the only caller and has already checked that each
     * one is non-null.
     */
    private ActivityEditProfileBinding(LinearLayout rootView, RecyclerView rvEditItems, Toolbar toolbar) {
        this.rootView = rootView;
        this.rvEditItems = rvEditItems;
        this.toolbar = toolbar;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityEditProfileBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityEditProfileBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_edit_profile, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityEditProfileBinding bind(View rootView) {
        int id;
        // rvEditItems is checked before toolbar, so when both are missing, the error names
        // rvEditItems.
        missingId: {
            id = R.id.rvEditItems;
            RecyclerView rvEditItems = ViewBindings.findChildViewById(rootView, id);
            if (rvEditItems == null) {
                break missingId;
            }
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // Throws ClassCastException if the root handed to bind is not a LinearLayout.
            return new ActivityEditProfileBinding((LinearLayout) rootView, rvEditItems, toolbar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
