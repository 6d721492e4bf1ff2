/*
 * Binds the dialog_test layout, a LinearLayout root with a single button, btnTestClose. Callers
 * either inflate through inflate or wrap an already inflated root with bind, and in both cases the
 * binding exists only if that button is found.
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

public final class DialogTestBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnTestClose;

  private DialogTestBinding(@NonNull LinearLayout rootView, @NonNull Button btnTestClose) {
    this.rootView = rootView;
    this.btnTestClose = btnTestClose;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTestBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes from XML are not resolved against
    // any container and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTestBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its ID.
    int id;
    missingId: {
      id = R.id.btnTestClose;
      Button btnTestClose = ViewBindings.findChildViewById(rootView, id);
      if (btnTestClose == null) {
        break missingId;
      }

      // Casting to LinearLayout means bind must be given the layout's own root, not a view further
      // up or down the tree.
      return new DialogTestBinding((LinearLayout) rootView, btnTestClose);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
