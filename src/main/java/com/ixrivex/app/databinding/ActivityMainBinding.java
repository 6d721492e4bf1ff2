/*
 * Wraps the main-screen layout (activity_main), whose root is a FrameLayout so that MainActivity
 * can lay its splash over the whole screen. Exposes the ViewPager2 of the four pages and the custom
 * bottom bar: its container, the four tabs, their icons and their labels. bind looks up every child
 * by resource ID and builds the instance only when all are found.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.ixrivex.app.R;

/**
 * ViewBinding for activity_main layout
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Returned by getRoot. bind casts the view it receives to FrameLayout, so binding a root of
     * any other type throws ClassCastException once every child lookup has passed.
     */
    private final FrameLayout rootView;

    /**
     * Each public field is a child of the root, found by its resource ID. bind builds an instance
     * only after all fourteen are found, so none of these fields is ever null.
     */
    public final LinearLayout bottomNavContainer;
    public final ImageView iconDiscover;
    public final ImageView iconHome;
    public final ImageView iconMessage;
    public final ImageView iconProfile;
    public final TextView labelDiscover;
    public final TextView labelHome;
    public final TextView labelMessage;
    public final TextView labelProfile;
    public final LinearLayout tabDiscover;
    public final LinearLayout tabHome;
    public final LinearLayout tabMessage;
    public final LinearLayout tabProfile;
    public final ViewPager2 viewPager;

    /**
     * Private, so instances come only from bind, which passes the views in field order.
     */
    private ActivityMainBinding(FrameLayout rootView, LinearLayout bottomNavContainer,
            ImageView iconDiscover, ImageView iconHome, ImageView iconMessage,
            ImageView iconProfile, TextView labelDiscover, TextView labelHome,
            TextView labelMessage, TextView labelProfile, LinearLayout tabDiscover,
            LinearLayout tabHome, LinearLayout tabMessage, LinearLayout tabProfile,
            ViewPager2 viewPager) {
        this.rootView = rootView;
        this.bottomNavContainer = bottomNavContainer;
        this.iconDiscover = iconDiscover;
        this.iconHome = iconHome;
        this.iconMessage = iconMessage;
        this.iconProfile = iconProfile;
        this.labelDiscover = labelDiscover;
        this.labelHome = labelHome;
        this.labelMessage = labelMessage;
        this.labelProfile = labelProfile;
        this.tabDiscover = tabDiscover;
        this.tabHome = tabHome;
        this.tabMessage = tabMessage;
        this.tabProfile = tabProfile;
        this.viewPager = viewPager;
    }

    /**
     * The view that was inflated or passed to bind, typed as FrameLayout.
     */
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a container.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent is used only to build the root's layout params. The inflater never attaches
        // the view, so the next lines do it, and parent must be non-null whenever attachToParent
        // is true.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs on the inflated root in both cases, so a layout that lacks any expected ID
        // fails here with the exception bind throws.
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // Holds the ID of the lookup in progress. When a lookup fails, the break leaves it set to
        // that ID, and the error message after the block uses it.
        int id;
        // Labeled block: each null check breaks out to the throw below and skips the constructor.
        // Lookups run in field order, so the first missing view is the one reported; with both
        // iconHome and tabHome absent, the message names iconHome.
        missingId: {
            id = R.id.bottomNavContainer;
            // findChildViewById searches the views under rootView and returns null when no view
            // has this ID.
            LinearLayout bottomNavContainer = ViewBindings.findChildViewById(rootView, id);
            if (bottomNavContainer == null) {
                // Jumps to the throw with id still naming bottomNavContainer.
                break missingId;
            }
            id = R.id.iconDiscover;
            ImageView iconDiscover = ViewBindings.findChildViewById(rootView, id);
            if (iconDiscover == null) {
                break missingId;
            }
            id = R.id.iconHome;
            ImageView iconHome = ViewBindings.findChildViewById(rootView, id);
            if (iconHome == null) {
                break missingId;
            }
            id = R.id.iconMessage;
            ImageView iconMessage = ViewBindings.findChildViewById(rootView, id);
            if (iconMessage == null) {
                break missingId;
            }
            id = R.id.iconProfile;
            ImageView iconProfile = ViewBindings.findChildViewById(rootView, id);
            if (iconProfile == null) {
                break missingId;
            }
            id = R.id.labelDiscover;
            TextView labelDiscover = ViewBindings.findChildViewById(rootView, id);
            if (labelDiscover == null) {
                break missingId;
            }
            id = R.id.labelHome;
            TextView labelHome = ViewBindings.findChildViewById(rootView, id);
            if (labelHome == null) {
                break missingId;
            }
            id = R.id.labelMessage;
            TextView labelMessage = ViewBindings.findChildViewById(rootView, id);
            if (labelMessage == null) {
                break missingId;
            }
            id = R.id.labelProfile;
            TextView labelProfile = ViewBindings.findChildViewById(rootView, id);
            if (labelProfile == null) {
                break missingId;
            }
            id = R.id.tabDiscover;
            LinearLayout tabDiscover = ViewBindings.findChildViewById(rootView, id);
            if (tabDiscover == null) {
                break missingId;
            }
            id = R.id.tabHome;
            LinearLayout tabHome = ViewBindings.findChildViewById(rootView, id);
            if (tabHome == null) {
                break missingId;
            }
            id = R.id.tabMessage;
            LinearLayout tabMessage = ViewBindings.findChildViewById(rootView, id);
            if (tabMessage == null) {
                break missingId;
            }
            id = R.id.tabProfile;
            LinearLayout tabProfile = ViewBindings.findChildViewById(rootView, id);
            if (tabProfile == null) {
                break missingId;
            }
            id = R.id.viewPager;
            ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
            if (viewPager == null) {
                break missingId;
            }

            // Reached only when all fourteen lookups returned a view.
            return new ActivityMainBinding((FrameLayout) rootView, bottomNavContainer,
                    iconDiscover, iconHome, iconMessage, iconProfile, labelDiscover, labelHome,
                    labelMessage, labelProfile, tabDiscover, tabHome, tabMessage, tabProfile,
                    viewPager);
        }
        // getResourceName turns the numeric ID into its full resource name, so the message names
        // the missing view instead of showing a number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
