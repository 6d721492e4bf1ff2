/*
 * Binds the layout_search_bar layout. It has twelve named children under a LinearLayout root: four
 * ImageViews, three TextViews, two CheckBoxes, two EditTexts and a nested LinearLayout called
 * layoutReplace. The inflate methods inflate the layout and pass its root to bind. bind resolves
 * the children one by one in the order of the fields. It constructs the binding only after all
 * twelve are found, so every public field is guaranteed non-null. Any absent id stops the lookups
 * and raises a NullPointerException that carries that id's resource name.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrivex.app.R;

public final class LayoutSearchBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnCloseSearch;

  @NonNull
  public final ImageView btnNext;

  @NonNull
  public final ImageView btnPrev;

  @NonNull
  public final TextView btnReplace;

  @NonNull
  public final TextView btnReplaceAll;

  @NonNull
  public final ImageView btnToggleReplace;

  @NonNull
  public final CheckBox cbMatchCase;

  @NonNull
  public final CheckBox cbRegex;

  @NonNull
  public final EditText etReplace;

  @NonNull
  public final EditText etSearch;

  /**
   * layoutReplace is a separate LinearLayout found by id below the root, not the root itself,
   * which stays private in rootView.
   */
  @NonNull
  public final LinearLayout layoutReplace;

  @NonNull
  public final TextView tvMatchCount;

  /**
   * The constructor is private, and all twelve references are assigned once here, so the fields
   * can stay final.
   */
  private LayoutSearchBarBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnCloseSearch, @NonNull ImageView btnNext, @NonNull ImageView btnPrev,
      @NonNull TextView btnReplace, @NonNull TextView btnReplaceAll,
      @NonNull ImageView btnToggleReplace, @NonNull CheckBox cbMatchCase, @NonNull CheckBox cbRegex,
      @NonNull EditText etReplace, @NonNull EditText etSearch, @NonNull LinearLayout layoutReplace,
      @NonNull TextView tvMatchCount) {
    this.rootView = rootView;
    this.btnCloseSearch = btnCloseSearch;
    this.btnNext = btnNext;
    this.btnPrev = btnPrev;
    this.btnReplace = btnReplace;
    this.btnReplaceAll = btnReplaceAll;
    this.btnToggleReplace = btnToggleReplace;
    this.cbMatchCase = cbMatchCase;
    this.cbRegex = cbRegex;
    this.etReplace = etReplace;
    this.etSearch = etSearch;
    this.layoutReplace = layoutReplace;
    this.tvMatchCount = tvMatchCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSearchBarBinding inflate(@NonNull LayoutInflater inflater) {
    // This delegates with no parent and no attaching; the caller decides where the returned root
    // goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSearchBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout parameters only; attachToParent true with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.layout_search_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSearchBarBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // Order matters only for the error report. If btnPrev alone were absent, btnCloseSearch and
      // btnNext resolve, id stays at R.id.btnPrev, and the later nine lookups are skipped.
      id = R.id.btnCloseSearch;
      ImageView btnCloseSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSearch == null) {
        break missingId;
      }

      id = R.id.btnNext;
      ImageView btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btnPrev;
      ImageView btnPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnPrev == null) {
        break missingId;
      }

      id = R.id.btnReplace;
      TextView btnReplace = ViewBindings.findChildViewById(rootView, id);
      if (btnReplace == null) {
        break missingId;
      }

      id = R.id.btnReplaceAll;
      TextView btnReplaceAll = ViewBindings.findChildViewById(rootView, id);
      if (btnReplaceAll == null) {
        break missingId;
      }

      id = R.id.btnToggleReplace;
      ImageView btnToggleReplace = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleReplace == null) {
        break missingId;
      }

      id = R.id.cbMatchCase;
      // Each generic lookup is cast to the declared local type. A view with this id that is not a
      // CheckBox would throw ClassCastException instead of breaking out.
      CheckBox cbMatchCase = ViewBindings.findChildViewById(rootView, id);
      if (cbMatchCase == null) {
        break missingId;
      }

      id = R.id.cbRegex;
      CheckBox cbRegex = ViewBindings.findChildViewById(rootView, id);
      if (cbRegex == null) {
        break missingId;
      }

      id = R.id.etReplace;
      EditText etReplace = ViewBindings.findChildViewById(rootView, id);
      if (etReplace == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.layoutReplace;
      // A nested LinearLayout is found the same way as the leaf views; its own children are not
      // bound by this class.
      LinearLayout layoutReplace = ViewBindings.findChildViewById(rootView, id);
      if (layoutReplace == null) {
        break missingId;
      }

      id = R.id.tvMatchCount;
      TextView tvMatchCount = ViewBindings.findChildViewById(rootView, id);
      if (tvMatchCount == null) {
        break missingId;
      }

      // This is the only normal exit: the root is cast to LinearLayout, which throws
      // ClassCastException for any other root type.
      return new LayoutSearchBarBinding((LinearLayout) rootView, btnCloseSearch, btnNext, btnPrev,
          btnReplace, btnReplaceAll, btnToggleReplace, cbMatchCase, cbRegex, etReplace, etSearch,
          layoutReplace, tvMatchCount);
    }
    // id names whichever lookup broke out. Only that first failure is reported, even if later
    // views are missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
