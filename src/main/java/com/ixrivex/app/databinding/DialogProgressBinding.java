/*
 * Binds the dialog_progress layout, which holds a title text view and a message text view under a
 * LinearLayout root. Both inflate overloads build the views and delegate to bind, and bind can
 * also wrap a root that is already inflated. Lookups run in a fixed order, and the first missing
 * ID is reported by name in a NullPointerException instead of yielding a partial binding.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrivex.app.R;

public final class DialogProgressBinding implements ViewBinding {
  /**
   * Root of the bound layout, returned unchanged by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvProgressMessage;

  @NonNull
  public final TextView tvProgressTitle;

  private DialogProgressBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvProgressMessage, @NonNull TextView tvProgressTitle) {
    this.rootView = rootView;
    this.tvProgressMessage = tvProgressMessage;
    this.tvProgressTitle = tvProgressTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the root gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; attaching is done by hand below, so
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogProgressBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block so its ID can be reported.
    int id;
    missingId: {
      // The message view is looked up before the title, so if both are absent the error names
      // tvProgressMessage.
      id = R.id.tvProgressMessage;
      TextView tvProgressMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressMessage == null) {
        break missingId;
      }

      id = R.id.tvProgressTitle;
      TextView tvProgressTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout.
      return new DialogProgressBinding((LinearLayout) rootView, tvProgressMessage, tvProgressTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
