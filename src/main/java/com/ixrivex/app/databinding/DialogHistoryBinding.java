/*
 * Holds typed references to the views of the dialog_history layout: a list view and a stats text
 * view under a LinearLayout root. Both inflate overloads build the view tree and then pass its
 * root to bind, which can also be called on a root that is already inflated. bind looks up each
 * child by ID and either returns a complete binding or throws with the missing view's resource
 * name, so a binding never holds a null view.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrivex.app.R;

public final class DialogHistoryBinding implements ViewBinding {
  /**
   * Root of the bound layout; getRoot returns this same instance every time.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView historyListView;

  @NonNull
  public final TextView historyStatsText;

  private DialogHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull ListView historyListView, @NonNull TextView historyStatsText) {
    this.rootView = rootView;
    this.historyListView = historyListView;
    this.historyStatsText = historyStatsText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the root gets no layout params from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // done by hand below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogHistoryBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block so its ID can be reported.
    int id;
    missingId: {
      id = R.id.historyListView;
      ListView historyListView = ViewBindings.findChildViewById(rootView, id);
      if (historyListView == null) {
        break missingId;
      }

      id = R.id.historyStatsText;
      TextView historyStatsText = ViewBindings.findChildViewById(rootView, id);
      if (historyStatsText == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded; the cast requires the layout's root element to
      // be a LinearLayout.
      return new DialogHistoryBinding((LinearLayout) rootView, historyListView, historyStatsText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
