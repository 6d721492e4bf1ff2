/*
 * Binds the layout_file_tree_search layout: a clear ImageView and an EditText inside a
 * LinearLayout root. inflate creates the views and then delegates to bind. bind resolves both
 * children, or throws a NullPointerException naming the first one missing. No state is shared
 * between instances; each binding only holds references into one inflated tree.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrivex.app.R;

public final class LayoutFileTreeSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnClearSearch;

  @NonNull
  public final EditText etFileSearch;

  private LayoutFileTreeSearchBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnClearSearch, @NonNull EditText etFileSearch) {
    this.rootView = rootView;
    this.btnClearSearch = btnClearSearch;
    this.etFileSearch = etFileSearch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFileTreeSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // The short form passes a null parent and false, so the result is detached and carries no
    // parent layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFileTreeSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A null parent is accepted only while attachToParent is false, since attaching calls
    // parent.addView directly.
    View root = inflater.inflate(R.layout.layout_file_tree_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFileTreeSearchBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.btnClearSearch;
      ImageView btnClearSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnClearSearch == null) {
        break missingId;
      }

      id = R.id.etFileSearch;
      // findChildViewById is generic, so the result is cast to EditText on assignment. A view with
      // this id but of another type would throw ClassCastException rather than take the
      // missing-view path.
      EditText etFileSearch = ViewBindings.findChildViewById(rootView, id);
      if (etFileSearch == null) {
        break missingId;
      }

      // Reached only when both lookups returned non-null; the root must also be a LinearLayout for
      // the cast to succeed.
      return new LayoutFileTreeSearchBinding((LinearLayout) rootView, btnClearSearch, etFileSearch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
