/*
 * Wraps the item_tab layout, whose root must be a LinearLayout, and holds its close ImageView and
 * name TextView as final fields. Both inflate methods build the view tree and hand its root to
 * bind. bind also accepts a view that was inflated elsewhere, so every path resolves the two
 * children exactly once. Later code then reads the fields instead of repeating id lookups.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrivex.app.R;

public final class ItemTabBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnTabClose;

  @NonNull
  public final TextView tvTabName;

  private ItemTabBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnTabClose,
      @NonNull TextView tvTabName) {
    this.rootView = rootView;
    this.btnTabClose = btnTabClose;
    this.tvTabName = tvTabName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTabBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attach set to false lets the parent supply layout parameters without adding
    // the view yet. The addView below does the attaching, so a null parent with attachToParent
    // true throws a NullPointerException there.
    View root = inflater.inflate(R.layout.item_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTabBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.btnTabClose;
      ImageView btnTabClose = ViewBindings.findChildViewById(rootView, id);
      if (btnTabClose == null) {
        break missingId;
      }

      id = R.id.tvTabName;
      TextView tvTabName = ViewBindings.findChildViewById(rootView, id);
      if (tvTabName == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the given root is not a LinearLayout, even though
      // both children were found.
      return new ItemTabBinding((LinearLayout) rootView, btnTabClose, tvTabName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
