/*
 * Gives typed access to the views of the dialog_share_options layout: a cancel button and two
 * LinearLayout rows. The inflate overloads build the layout and pass the root to bind. bind looks
 * up each child by ID, casts the root to LinearLayout and only then calls the private constructor,
 * so every instance holds all three views. A layout lacking one of them fails in bind with a
 * NullPointerException naming the missing ID, rather than giving a partly filled binding.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrivex.app.R;

public final class DialogShareOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnShareCancel;

  @NonNull
  public final LinearLayout llShareFile;

  @NonNull
  public final LinearLayout llShareProject;

  /**
   * Private, so bind is the only way to create an instance and the fields are never null after
   * construction.
   */
  private DialogShareOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnShareCancel, @NonNull LinearLayout llShareFile,
      @NonNull LinearLayout llShareProject) {
    this.rootView = rootView;
    this.btnShareCancel = btnShareCancel;
    this.llShareFile = llShareFile;
    this.llShareProject = llShareProject;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogShareOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogShareOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false for attaching, so the parent only supplies layout parameters.
    // The addView below does the attaching, and it needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.dialog_share_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogShareOptionsBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its ID.
    int id;
    missingId: {
      id = R.id.btnShareCancel;
      Button btnShareCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnShareCancel == null) {
        break missingId;
      }

      id = R.id.llShareFile;
      LinearLayout llShareFile = ViewBindings.findChildViewById(rootView, id);
      if (llShareFile == null) {
        break missingId;
      }

      id = R.id.llShareProject;
      LinearLayout llShareProject = ViewBindings.findChildViewById(rootView, id);
      if (llShareProject == null) {
        break missingId;
      }

      return new DialogShareOptionsBinding((LinearLayout) rootView, btnShareCancel, llShareFile,
          llShareProject);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
