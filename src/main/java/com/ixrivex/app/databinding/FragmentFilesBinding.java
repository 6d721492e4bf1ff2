/*
 * Binds the fragment_files layout, exposing eleven child views: a LinearLayout named
 * batchActionBar, five TextView buttons, three other TextViews, an EditText and a RecyclerView.
 * inflate builds the tree and passes its root to bind. bind resolves all eleven children in a
 * fixed order, then casts the root to LinearLayout and calls the private constructor. Every field
 * refers to a view inside the same tree that getRoot returns, and none can be null because
 * construction only happens after all lookups succeed.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrivex.app.R;

public final class FragmentFilesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout batchActionBar;

  /**
   * The btn fields are TextViews, so bind accepts any TextView subclass the layout declares for
   * these IDs, including Button, but callers see only TextView members.
   */
  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final TextView btnExport;

  @NonNull
  public final TextView btnHistory;

  @NonNull
  public final TextView btnMove;

  @NonNull
  public final TextView btnStats;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final RecyclerView fileRecyclerView;

  /**
   * Held as an EditText. The layout may use a subclass, but only EditText methods are available
   * through this field.
   */
  @NonNull
  public final EditText searchFiles;

  @NonNull
  public final TextView selectModeText;

  @NonNull
  public final TextView selectedCountText;

  /**
   * The twelve parameters are matched by position, and bind passes them in field order. Adding a
   * view therefore means updating the fields, this signature and the call in bind together.
   */
  private FragmentFilesBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout batchActionBar, @NonNull TextView btnDelete,
      @NonNull TextView btnExport, @NonNull TextView btnHistory, @NonNull TextView btnMove,
      @NonNull TextView btnStats, @NonNull TextView emptyText,
      @NonNull RecyclerView fileRecyclerView, @NonNull EditText searchFiles,
      @NonNull TextView selectModeText, @NonNull TextView selectedCountText) {
    this.rootView = rootView;
    this.batchActionBar = batchActionBar;
    this.btnDelete = btnDelete;
    this.btnExport = btnExport;
    this.btnHistory = btnHistory;
    this.btnMove = btnMove;
    this.btnStats = btnStats;
    this.emptyText = emptyText;
    this.fileRecyclerView = fileRecyclerView;
    this.searchFiles = searchFiles;
    this.selectModeText = selectModeText;
    this.selectedCountText = selectedCountText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFilesBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent, so no parent layout parameters apply and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFilesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching the root. The explicit addView below does it
    // instead, and it needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_files, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFilesBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its ID.
    int id;
    missingId: {
      // Eleven lookups follow in field order, and the first one that returns null ends the block.
      // For example, a layout missing both btnMove and searchFiles reports btnMove.
      id = R.id.batchActionBar;
      LinearLayout batchActionBar = ViewBindings.findChildViewById(rootView, id);
      if (batchActionBar == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnExport;
      TextView btnExport = ViewBindings.findChildViewById(rootView, id);
      if (btnExport == null) {
        break missingId;
      }

      id = R.id.btnHistory;
      TextView btnHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnHistory == null) {
        break missingId;
      }

      id = R.id.btnMove;
      TextView btnMove = ViewBindings.findChildViewById(rootView, id);
      if (btnMove == null) {
        break missingId;
      }

      id = R.id.btnStats;
      TextView btnStats = ViewBindings.findChildViewById(rootView, id);
      if (btnStats == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.fileRecyclerView;
      RecyclerView fileRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (fileRecyclerView == null) {
        break missingId;
      }

      id = R.id.searchFiles;
      EditText searchFiles = ViewBindings.findChildViewById(rootView, id);
      if (searchFiles == null) {
        break missingId;
      }

      id = R.id.selectModeText;
      TextView selectModeText = ViewBindings.findChildViewById(rootView, id);
      if (selectModeText == null) {
        break missingId;
      }

      id = R.id.selectedCountText;
      TextView selectedCountText = ViewBindings.findChildViewById(rootView, id);
      if (selectedCountText == null) {
        break missingId;
      }

      // Reached only after all eleven lookups succeed. The cast further requires the root passed
      // in to be a LinearLayout.
      return new FragmentFilesBinding((LinearLayout) rootView, batchActionBar, btnDelete, btnExport,
          btnHistory, btnMove, btnStats, emptyText, fileRecyclerView, searchFiles, selectModeText,
          selectedCountText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
