/*
 * Binds the layout_batch_actions layout: five TextViews inside a LinearLayout root. Four have btn
 * names and one shows a selected count. The inflate overloads both funnel into bind, which checks
 * that every one of the five ids resolves before any binding object exists. Callers therefore get
 * either a binding with all fields set or an exception, never a partial binding. The root is kept
 * private and is returned through getRoot for adding to a hierarchy.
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

public final class LayoutBatchActionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBatchDelete;

  @NonNull
  public final TextView btnBatchMove;

  @NonNull
  public final TextView btnCancelBatch;

  @NonNull
  public final TextView btnSelectAll;

  @NonNull
  public final TextView tvSelectedCount;

  /**
   * The constructor is private, so every instance comes from bind, which has already rejected any
   * null child.
   */
  private LayoutBatchActionsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnBatchDelete, @NonNull TextView btnBatchMove,
      @NonNull TextView btnCancelBatch, @NonNull TextView btnSelectAll,
      @NonNull TextView tvSelectedCount) {
    this.rootView = rootView;
    this.btnBatchDelete = btnBatchDelete;
    this.btnBatchMove = btnBatchMove;
    this.btnCancelBatch = btnCancelBatch;
    this.btnSelectAll = btnSelectAll;
    this.tvSelectedCount = tvSelectedCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutBatchActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutBatchActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs layout parameters here; with attachToParent true it must be
    // non-null, or the addView call below throws.
    View root = inflater.inflate(R.layout.layout_batch_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutBatchActionsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // Lookups run in field order. For example, if btnBatchDelete and btnBatchMove resolve but
      // btnCancelBatch does not, the remaining two are never searched.
      id = R.id.btnBatchDelete;
      TextView btnBatchDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnBatchDelete == null) {
        break missingId;
      }

      id = R.id.btnBatchMove;
      TextView btnBatchMove = ViewBindings.findChildViewById(rootView, id);
      if (btnBatchMove == null) {
        break missingId;
      }

      id = R.id.btnCancelBatch;
      TextView btnCancelBatch = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelBatch == null) {
        break missingId;
      }

      id = R.id.btnSelectAll;
      TextView btnSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAll == null) {
        break missingId;
      }

      id = R.id.tvSelectedCount;
      TextView tvSelectedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedCount == null) {
        break missingId;
      }

      // A root of any other type than LinearLayout fails this cast with ClassCastException after
      // all five lookups have succeeded.
      return new LayoutBatchActionsBinding((LinearLayout) rootView, btnBatchDelete, btnBatchMove,
          btnCancelBatch, btnSelectAll, tvSelectedCount);
    }
    // getResourceName turns the numeric id back into its package-qualified resource name, so the
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
