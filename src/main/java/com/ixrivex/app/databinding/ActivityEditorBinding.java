/*
 * Wraps the main editor screen, whose root is a FrameLayout, and exposes 24 children: toolbar and
 * tab controls, the EditorView, a file tree panel with its overlay, mask, search field and list, a
 * swipe-refresh container and an included search bar. The inflate overloads produce the view tree
 * and pass it to bind, which looks up each child by resource ID in a fixed order. The search bar
 * is the one child stored as a nested binding, built from its found root view by
 * LayoutSearchBarBinding.bind. Every field is set once in the constructor and is never null
 * afterwards.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.ixrivex.app.R;
import com.ixrivex.app.ui.editor.EditorView;

/**
 * ViewBinding for activity_editor layout
 */
public final class ActivityEditorBinding implements ViewBinding {
    /**
     * Unlike the other screens here, the root is a FrameLayout, and getRoot returns that type.
     */
    private final FrameLayout rootView;

    public final ImageView btnClearFileSearch;
    public final ImageView btnCloseTree;
    public final TextView btnImportFile;
    public final TextView btnNewFile;
    public final TextView btnNewFolder;
    public final ImageView btnPackage;
    public final ImageView btnRedo;
    public final ImageView btnRun;
    public final ImageView btnSearch;
    public final ImageView btnShare;
    public final TextView btnTreePackage;
    public final ImageView btnUndo;
    public final EditorView editorView;
    public final EditText etFileSearch;
    public final FrameLayout fileTreeOverlay;
    /**
     * Declared as a plain View, so any view type with this ID satisfies the lookup.
     */
    public final View fileTreeOverlayMask;
    public final LinearLayout fileTreePanel;
    public final RecyclerView fileTreeRecyclerView;
    /**
     * Holds a LayoutSearchBarBinding rather than a View; callers reach the search bar's inner
     * views through it, and its root through its own getRoot.
     */
    public final LayoutSearchBarBinding searchBar;
    public final SwipeRefreshLayout swipeRefresh;
    public final LinearLayout tabContainer;
    public final HorizontalScrollView tabScrollView;
    public final MaterialToolbar toolbar;
    public final TextView tvFilePath;

    /**
     * The parameters follow the field order. bind is the only caller, so adding a view means
     * changing the field, this signature, the assignment and the call in bind together.
     */
    private ActivityEditorBinding(FrameLayout rootView,
            ImageView btnClearFileSearch, ImageView btnCloseTree, TextView btnImportFile,
            TextView btnNewFile, TextView btnNewFolder, ImageView btnPackage, ImageView btnRedo,
            ImageView btnRun, ImageView btnSearch, ImageView btnShare, TextView btnTreePackage,
            ImageView btnUndo, EditorView editorView,
            EditText etFileSearch,
            FrameLayout fileTreeOverlay, View fileTreeOverlayMask, LinearLayout fileTreePanel,
            RecyclerView fileTreeRecyclerView, LayoutSearchBarBinding searchBar,
            SwipeRefreshLayout swipeRefresh, LinearLayout tabContainer,
            HorizontalScrollView tabScrollView, MaterialToolbar toolbar, TextView tvFilePath) {
        this.rootView = rootView;
        this.btnClearFileSearch = btnClearFileSearch;
        this.btnCloseTree = btnCloseTree;
        this.btnImportFile = btnImportFile;
        this.btnNewFile = btnNewFile;
        this.btnNewFolder = btnNewFolder;
        this.btnPackage = btnPackage;
        this.btnRedo = btnRedo;
        this.btnRun = btnRun;
        this.btnSearch = btnSearch;
        this.btnShare = btnShare;
        this.btnTreePackage = btnTreePackage;
        this.btnUndo = btnUndo;
        this.editorView = editorView;
        this.etFileSearch = etFileSearch;
        this.fileTreeOverlay = fileTreeOverlay;
        this.fileTreeOverlayMask = fileTreeOverlayMask;
        this.fileTreePanel = fileTreePanel;
        this.fileTreeRecyclerView = fileTreeRecyclerView;
        this.searchBar = searchBar;
        this.swipeRefresh = swipeRefresh;
        this.tabContainer = tabContainer;
        this.tabScrollView = tabScrollView;
        this.toolbar = toolbar;
        this.tvFilePath = tvFilePath;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityEditorBinding inflate(LayoutInflater inflater) {
        // Uses no parent, so the root is left unattached and gets no container-derived layout
        // params.
        return inflate(inflater, null, false);
    }

    public static ActivityEditorBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching so that bind always sees the root of this layout. Attaching
        // happens afterwards and needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_editor, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityEditorBinding bind(View rootView) {
        // This should return a non-null instance or throw.
        int id;
        // Each lookup sets id first, so breaking out of this labeled block carries the missing
        // view's ID to the error path. Order matters: if both btnRedo and toolbar are absent, the
        // check after the btnRedo lookup breaks first and only btnRedo is reported.
        missingId: {
            id = R.id.btnClearFileSearch;
            ImageView btnClearFileSearch = ViewBindings.findChildViewById(rootView, id);
            if (btnClearFileSearch == null) {
                break missingId;
            }
            id = R.id.btnCloseTree;
            ImageView btnCloseTree = ViewBindings.findChildViewById(rootView, id);
            if (btnCloseTree == null) {
                break missingId;
            }
            id = R.id.btnImportFile;
            TextView btnImportFile = ViewBindings.findChildViewById(rootView, id);
            if (btnImportFile == null) {
                break missingId;
            }

            id = R.id.btnNewFile;
            TextView btnNewFile = ViewBindings.findChildViewById(rootView, id);
            if (btnNewFile == null) {
                break missingId;
            }
            id = R.id.btnNewFolder;
            TextView btnNewFolder = ViewBindings.findChildViewById(rootView, id);
            if (btnNewFolder == null) {
                break missingId;
            }
            id = R.id.btnPackage;
            ImageView btnPackage = ViewBindings.findChildViewById(rootView, id);
            if (btnPackage == null) {
                break missingId;
            }
            id = R.id.btnRedo;
            ImageView btnRedo = ViewBindings.findChildViewById(rootView, id);
            if (btnRedo == null) {
                break missingId;
            }
            id = R.id.btnRun;
            ImageView btnRun = ViewBindings.findChildViewById(rootView, id);
            if (btnRun == null) {
                break missingId;
            }
            id = R.id.btnSearch;
            ImageView btnSearch = ViewBindings.findChildViewById(rootView, id);
            if (btnSearch == null) {
                break missingId;
            }
            id = R.id.btnShare;
            ImageView btnShare = ViewBindings.findChildViewById(rootView, id);
            if (btnShare == null) {
                break missingId;
            }
            id = R.id.btnTreePackage;
            TextView btnTreePackage = ViewBindings.findChildViewById(rootView, id);
            if (btnTreePackage == null) {
                break missingId;
            }
            id = R.id.btnUndo;
            ImageView btnUndo = ViewBindings.findChildViewById(rootView, id);
            if (btnUndo == null) {
                break missingId;
            }
            id = R.id.editorView;
            EditorView editorView = ViewBindings.findChildViewById(rootView, id);
            if (editorView == null) {
                break missingId;
            }
            id = R.id.etFileSearch;
            EditText etFileSearch = ViewBindings.findChildViewById(rootView, id);
            if (etFileSearch == null) {
                break missingId;
            }
            id = R.id.fileTreeOverlay;
            FrameLayout fileTreeOverlay = ViewBindings.findChildViewById(rootView, id);
            if (fileTreeOverlay == null) {
                break missingId;
            }
            id = R.id.fileTreeOverlayMask;
            View fileTreeOverlayMask = ViewBindings.findChildViewById(rootView, id);
            if (fileTreeOverlayMask == null) {
                break missingId;
            }
            id = R.id.fileTreePanel;
            LinearLayout fileTreePanel = ViewBindings.findChildViewById(rootView, id);
            if (fileTreePanel == null) {
                break missingId;
            }
            id = R.id.fileTreeRecyclerView;
            RecyclerView fileTreeRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (fileTreeRecyclerView == null) {
                break missingId;
            }
            // The included search bar is looked up as a bare View and checked for null like any
            // other child, before its own binding is built.
            id = R.id.searchBar;
            View searchBar = ViewBindings.findChildViewById(rootView, id);
            if (searchBar == null) {
                break missingId;
            }
            // Runs before the remaining lookups. Any exception thrown by this nested bind passes
            // out of this method unchanged and is not turned into the missing-ID message below.
            LayoutSearchBarBinding binding_searchBar = LayoutSearchBarBinding.bind(searchBar);

            id = R.id.swipeRefresh;
            SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefresh == null) {
                break missingId;
            }
            id = R.id.tabContainer;
            LinearLayout tabContainer = ViewBindings.findChildViewById(rootView, id);
            if (tabContainer == null) {
                break missingId;
            }
            id = R.id.tabScrollView;
            HorizontalScrollView tabScrollView = ViewBindings.findChildViewById(rootView, id);
            if (tabScrollView == null) {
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

            // The root must be a FrameLayout or this cast throws. Many arguments share the
            // ImageView or TextView type, so misordering them still compiles but wires the wrong
            // views to the fields.
            return new ActivityEditorBinding((FrameLayout) rootView, btnClearFileSearch, btnCloseTree, btnImportFile,
                    btnNewFile, btnNewFolder, btnPackage, btnRedo, btnRun, btnSearch, btnShare, btnTreePackage, btnUndo,
                    editorView, etFileSearch, fileTreeOverlay, fileTreeOverlayMask, fileTreePanel, fileTreeRecyclerView,
                    binding_searchBar, swipeRefresh, tabContainer, tabScrollView, toolbar, tvFilePath);
        }
        // Resolves the ID left by the failed lookup to its full resource name for the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
