/*
 * Binds the dialog_project_config layout: five text fields for author, description, language, name
 * and package under a LinearLayout root. Both inflate overloads build the view tree and pass it to
 * bind, which can also be applied to a root that is already inflated. bind looks up the fields
 * alphabetically by ID and stops at the first one not found, throwing a NullPointerException that
 * names it. As a result, any returned binding has all five fields set.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrivex.app.R;

/**
 * 项目配置对话框布局视图绑定类
 */
public final class DialogProjectConfigBinding implements ViewBinding {
  /**
   * Root of the bound layout, returned as-is by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etConfigAuthor;

  @NonNull
  public final EditText etConfigDescription;

  @NonNull
  public final EditText etConfigLanguage;

  @NonNull
  public final EditText etConfigName;

  @NonNull
  public final EditText etConfigPackage;

  /**
   * Private, so instances come only from bind after all five lookups succeed.
   */
  private DialogProjectConfigBinding(@NonNull LinearLayout rootView,
      @NonNull EditText etConfigAuthor, @NonNull EditText etConfigDescription,
      @NonNull EditText etConfigLanguage, @NonNull EditText etConfigName,
      @NonNull EditText etConfigPackage) {
    this.rootView = rootView;
    this.etConfigAuthor = etConfigAuthor;
    this.etConfigDescription = etConfigDescription;
    this.etConfigLanguage = etConfigLanguage;
    this.etConfigName = etConfigName;
    this.etConfigPackage = etConfigPackage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogProjectConfigBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root has no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogProjectConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is done by hand below and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_project_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogProjectConfigBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block so its ID can be reported.
    int id;
    // id holds the ID of the lookup in progress. For example, if author and description exist but
    // etConfigLanguage is absent, the loop breaks there, etConfigName and etConfigPackage are
    // never searched, and the message names etConfigLanguage.
    missingId: {
      id = R.id.etConfigAuthor;
      EditText etConfigAuthor = ViewBindings.findChildViewById(rootView, id);
      if (etConfigAuthor == null) {
        break missingId;
      }

      id = R.id.etConfigDescription;
      EditText etConfigDescription = ViewBindings.findChildViewById(rootView, id);
      if (etConfigDescription == null) {
        break missingId;
      }

      id = R.id.etConfigLanguage;
      EditText etConfigLanguage = ViewBindings.findChildViewById(rootView, id);
      if (etConfigLanguage == null) {
        break missingId;
      }

      id = R.id.etConfigName;
      EditText etConfigName = ViewBindings.findChildViewById(rootView, id);
      if (etConfigName == null) {
        break missingId;
      }

      id = R.id.etConfigPackage;
      EditText etConfigPackage = ViewBindings.findChildViewById(rootView, id);
      if (etConfigPackage == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new DialogProjectConfigBinding((LinearLayout) rootView, etConfigAuthor,
          etConfigDescription, etConfigLanguage, etConfigName, etConfigPackage);
    }
    // getResourceName turns the integer ID into its package-qualified name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
