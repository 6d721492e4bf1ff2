/*
 * Wraps an inflated about-screen layout whose root is a LinearLayout, and exposes six of its child
 * views as public final fields. Both inflate overloads end in bind, and callers can also pass an
 * already inflated root straight to bind. bind looks up every child by resource ID and builds the
 * instance only when all are found, so a returned binding never holds a null view.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrivex.app.R;

/**
 * ViewBinding for activity_about layout
 */
public final class ActivityAboutBinding implements ViewBinding {
    /**
     * Kept private and reached only through getRoot, which narrows the ViewBinding return type to
     * LinearLayout.
     */
    private final LinearLayout rootView;

    public final LinearLayout itemAnnouncement;
    public final LinearLayout itemCheckUpdate;
    public final LinearLayout itemShare;
    public final LinearLayout itemWebsite;
    public final Toolbar toolbar;
    public final TextView tvVersion;

    private ActivityAboutBinding(LinearLayout rootView, LinearLayout itemAnnouncement,
            LinearLayout itemCheckUpdate, LinearLayout itemShare, LinearLayout itemWebsite,
            Toolbar toolbar, TextView tvVersion) {
        this.rootView = rootView;
        this.itemAnnouncement = itemAnnouncement;
        this.itemCheckUpdate = itemCheckUpdate;
        this.itemShare = itemShare;
        this.itemWebsite = itemWebsite;
        this.toolbar = toolbar;
        this.tvVersion = tvVersion;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityAboutBinding inflate(LayoutInflater inflater) {
        // With no parent, the inflated root gets no layout params from a container and is attached
        // to nothing.
        return inflate(inflater, null, false);
    }

    public static ActivityAboutBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the inflater can build layout params for the root.
        // Attaching is left to the next step, so when attachToParent is true the parent must not
        // be null, or addView fails.
        View root = inflater.inflate(R.layout.activity_about, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityAboutBinding bind(View rootView) {
        int id;
        // Any failed lookup breaks out to the error path while id still holds the ID being sought.
        // The checks run in this order, so only the first missing view is reported.
        missingId: {
            id = R.id.itemAnnouncement;
            LinearLayout itemAnnouncement = ViewBindings.findChildViewById(rootView, id);
            if (itemAnnouncement == null) {
                break missingId;
            }
            id = R.id.itemCheckUpdate;
            LinearLayout itemCheckUpdate = ViewBindings.findChildViewById(rootView, id);
            if (itemCheckUpdate == null) {
                break missingId;
            }
            id = R.id.itemShare;
            LinearLayout itemShare = ViewBindings.findChildViewById(rootView, id);
            if (itemShare == null) {
                break missingId;
            }
            id = R.id.itemWebsite;
            LinearLayout itemWebsite = ViewBindings.findChildViewById(rootView, id);
            if (itemWebsite == null) {
                break missingId;
            }
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.tvVersion;
            TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
            if (tvVersion == null) {
                break missingId;
            }

            // The root itself must be a LinearLayout; any other root type throws
            // ClassCastException here, even after every child was found.
            return new ActivityAboutBinding((LinearLayout) rootView, itemAnnouncement,
                    itemCheckUpdate, itemShare, itemWebsite, toolbar, tvVersion);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
