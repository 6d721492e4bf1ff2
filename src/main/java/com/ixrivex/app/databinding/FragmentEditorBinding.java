/*
 * Binds the fragment_editor layout under a LinearLayout root: five ImageView buttons, a TextView,
 * a LinearLayout container, a RecyclerView and a plain View placeholder. Both inflate overloads
 * build the tree and route it through bind, which resolves the nine children in field order before
 * constructing the binding. The constructor is private and bind stops at the first missing child,
 * so every instance has all nine fields set. A layout without one of them cannot be bound, and the
 * failure is a NullPointerException naming that ID.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrivex.app.R;

public final class FragmentEditorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnImport;

  @NonNull
  public final ImageView btnMenu;

  @NonNull
  public final ImageView btnMore;

  @NonNull
  public final ImageView btnSearchProject;

  @NonNull
  public final ImageView btnShareSpace;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final LinearLayout fileListContainer;

  /**
   * Bound as a RecyclerView, so the layout must declare that class or a subclass for this ID, or
   * the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final RecyclerView fileRecyclerView;

  /**
   * Typed as a plain View, so bind accepts whatever widget class the layout uses for this ID, but
   * only View members are reachable through it.
   */
  @NonNull
  public final View statusBarPlaceholder;

  private FragmentEditorBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnImport,
      @NonNull ImageView btnMenu, @NonNull ImageView btnMore,
      @NonNull ImageView btnSearchProject, @NonNull ImageView btnShareSpace,
      @NonNull TextView emptyText, @NonNull LinearLayout fileListContainer,
      @NonNull RecyclerView fileRecyclerView, @NonNull View statusBarPlaceholder) {
    this.rootView = rootView;
    this.btnImport = btnImport;
    this.btnMenu = btnMenu;
    this.btnMore = btnMore;
    this.btnSearchProject = btnSearchProject;
    this.btnShareSpace = btnShareSpace;
    this.emptyText = emptyText;
    this.fileListContainer = fileListContainer;
    this.fileRecyclerView = fileRecyclerView;
    this.statusBarPlaceholder = statusBarPlaceholder;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. When attachToParent is true, the addView below adds the
    // root afterwards and throws if parent is null.
    View root = inflater.inflate(R.layout.fragment_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditorBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its ID.
    int id;
    missingId: {
      id = R.id.btnImport;
      ImageView btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      ImageView btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnMore;
      ImageView btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnSearchProject;
      ImageView btnSearchProject = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchProject == null) {
        break missingId;
      }

      id = R.id.btnShareSpace;
      ImageView btnShareSpace = ViewBindings.findChildViewById(rootView, id);
      if (btnShareSpace == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.fileListContainer;
      LinearLayout fileListContainer = ViewBindings.findChildViewById(rootView, id);
      if (fileListContainer == null) {
        break missingId;
      }

      id = R.id.fileRecyclerView;
      RecyclerView fileRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (fileRecyclerView == null) {
        break missingId;
      }

      id = R.id.statusBarPlaceholder;
      View statusBarPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (statusBarPlaceholder == null) {
        break missingId;
      }

      // The cast succeeds only when rootView is this layout's own LinearLayout root. A view from
      // another layout that happens to hold these IDs fails here.
      return new FragmentEditorBinding((LinearLayout) rootView, btnImport, btnMenu, btnMore,
          btnSearchProject, btnShareSpace, emptyText, fileListContainer, fileRecyclerView,
          statusBarPlaceholder);
    }
    // Example: a layout lacking statusBarPlaceholder passes the first eight lookups and leaves id
    // at R.id.statusBarPlaceholder, so the message ends with that resource's name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
