/*
 * Binds the dialog_stats layout, whose root is a ScrollView holding one TextView, statsSummary.
 * inflate creates the view tree and passes it to bind, which finds the TextView below the root and
 * wraps both in a new instance.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrivex.app.R;

public final class DialogStatsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView statsSummary;

  private DialogStatsBinding(@NonNull ScrollView rootView, @NonNull TextView statsSummary) {
    this.rootView = rootView;
    this.statsSummary = statsSummary;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogStatsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_stats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogStatsBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its ID.
    int id;
    missingId: {
      id = R.id.statsSummary;
      TextView statsSummary = ViewBindings.findChildViewById(rootView, id);
      if (statsSummary == null) {
        break missingId;
      }

      // The cast requires the given root to be a ScrollView. Binding any other view that happens
      // to contain statsSummary fails here with a ClassCastException.
      return new DialogStatsBinding((ScrollView) rootView, statsSummary);
    }
    // id still holds the ID whose lookup failed, and getResourceName turns it into the
    // package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
