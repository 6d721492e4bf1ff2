/*
 * Binds the dialog_project_search layout: a search button, case-sensitive and regex check boxes, a
 * query field, a RecyclerView for results and a result-count text view, all under a LinearLayout
 * root. Both inflate overloads build the tree and then call bind, which can also wrap a root that
 * is already inflated. bind resolves the six IDs in a fixed order and throws a
 * NullPointerException naming the first missing one, so a returned binding never has a null field.
 * The RecyclerView is only referenced here; its adapter and layout manager are not set by this
 * binding.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrivex.app.R;

public final class DialogProjectSearchBinding implements ViewBinding {
  /**
   * Root of the bound layout, returned as-is by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSearch;

  @NonNull
  public final CheckBox cbCaseSensitive;

  @NonNull
  public final CheckBox cbRegex;

  @NonNull
  public final EditText etSearchQuery;

  @NonNull
  public final RecyclerView rvSearchResults;

  @NonNull
  public final TextView tvResultCount;

  /**
   * Private, so the only entry point is bind, after every lookup has succeeded.
   */
  private DialogProjectSearchBinding(@NonNull LinearLayout rootView, @NonNull Button btnSearch,
      @NonNull CheckBox cbCaseSensitive, @NonNull CheckBox cbRegex, @NonNull EditText etSearchQuery,
      @NonNull RecyclerView rvSearchResults, @NonNull TextView tvResultCount) {
    this.rootView = rootView;
    this.btnSearch = btnSearch;
    this.cbCaseSensitive = cbCaseSensitive;
    this.cbRegex = cbRegex;
    this.etSearchQuery = etSearchQuery;
    this.rvSearchResults = rvSearchResults;
    this.tvResultCount = tvResultCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogProjectSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so the root gets no container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogProjectSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false; the parent only supplies layout params, and attaching happens
    // below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_project_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogProjectSearchBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block so its ID can be reported.
    int id;
    // id is reassigned before each lookup, so a break leaves the failing ID in it. For example, if
    // the button and both check boxes are found but etSearchQuery is not, the error names
    // etSearchQuery and the last two lookups never run.
    missingId: {
      id = R.id.btnSearch;
      Button btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.cbCaseSensitive;
      CheckBox cbCaseSensitive = ViewBindings.findChildViewById(rootView, id);
      if (cbCaseSensitive == null) {
        break missingId;
      }

      id = R.id.cbRegex;
      CheckBox cbRegex = ViewBindings.findChildViewById(rootView, id);
      if (cbRegex == null) {
        break missingId;
      }

      id = R.id.etSearchQuery;
      EditText etSearchQuery = ViewBindings.findChildViewById(rootView, id);
      if (etSearchQuery == null) {
        break missingId;
      }

      id = R.id.rvSearchResults;
      RecyclerView rvSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (rvSearchResults == null) {
        break missingId;
      }

      id = R.id.tvResultCount;
      TextView tvResultCount = ViewBindings.findChildViewById(rootView, id);
      if (tvResultCount == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout and throws ClassCastException
      // otherwise.
      return new DialogProjectSearchBinding((LinearLayout) rootView, btnSearch, cbCaseSensitive,
          cbRegex, etSearchQuery, rvSearchResults, tvResultCount);
    }
    // getResourceName gives the package-qualified name of the ID, which makes the message
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
