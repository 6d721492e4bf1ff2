/*
 * Binds the dialog_upload_project layout: three buttons, three Material TextInputEditText fields,
 * an AutoCompleteTextView and a TextView, all under a LinearLayout root. inflate builds the tree
 * and passes its root to bind, which resolves the eight children in a fixed order and builds the
 * binding only after all are found. The result of findChildViewById is assigned to these typed
 * locals without an explicit check. The view classes declared in the layout must therefore match
 * or extend the field types, or the assignment throws ClassCastException.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.ixrivex.app.R;

public final class DialogUploadProjectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnSelectCover;

  @NonNull
  public final Button btnSubmit;

  @NonNull
  public final TextInputEditText etDescription;

  /**
   * Unlike the other text fields this is an AutoCompleteTextView, the widget class that can show a
   * suggestion dropdown from an adapter. bind fails at this assignment if the layout declares an
   * unrelated class for this ID.
   */
  @NonNull
  public final AutoCompleteTextView etLanguage;

  @NonNull
  public final TextInputEditText etProjectName;

  @NonNull
  public final TextInputEditText etTags;

  @NonNull
  public final TextView tvCoverName;

  /**
   * Private: bind is its only caller and passes views it has already checked, so the non-null
   * annotations hold.
   */
  private DialogUploadProjectBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnSelectCover, @NonNull Button btnSubmit,
      @NonNull TextInputEditText etDescription, @NonNull AutoCompleteTextView etLanguage,
      @NonNull TextInputEditText etProjectName, @NonNull TextInputEditText etTags,
      @NonNull TextView tvCoverName) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSelectCover = btnSelectCover;
    this.btnSubmit = btnSubmit;
    this.etDescription = etDescription;
    this.etLanguage = etLanguage;
    this.etProjectName = etProjectName;
    this.etTags = etTags;
    this.tvCoverName = tvCoverName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUploadProjectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUploadProjectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater read the root's layout_ attributes against
    // that parent, while leaving attaching to the explicit addView below.
    View root = inflater.inflate(R.layout.dialog_upload_project, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUploadProjectBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its ID.
    int id;
    missingId: {
      // Lookups run in the order below, and when several views are missing the message names only
      // the first. For example, with btnSubmit and etTags both absent the error reports btnSubmit.
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnSelectCover;
      Button btnSelectCover = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectCover == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      Button btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.etDescription;
      TextInputEditText etDescription = ViewBindings.findChildViewById(rootView, id);
      if (etDescription == null) {
        break missingId;
      }

      id = R.id.etLanguage;
      AutoCompleteTextView etLanguage = ViewBindings.findChildViewById(rootView, id);
      if (etLanguage == null) {
        break missingId;
      }

      id = R.id.etProjectName;
      TextInputEditText etProjectName = ViewBindings.findChildViewById(rootView, id);
      if (etProjectName == null) {
        break missingId;
      }

      id = R.id.etTags;
      TextInputEditText etTags = ViewBindings.findChildViewById(rootView, id);
      if (etTags == null) {
        break missingId;
      }

      id = R.id.tvCoverName;
      TextView tvCoverName = ViewBindings.findChildViewById(rootView, id);
      if (tvCoverName == null) {
        break missingId;
      }

      return new DialogUploadProjectBinding((LinearLayout) rootView, btnCancel, btnSelectCover,
          btnSubmit, etDescription, etLanguage, etProjectName, etTags, tvCoverName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
