/*
 * Binds the dialog_search layout, which has twelve views under a LinearLayout root: file-name and
 * content fields, size minimum and maximum fields, four check boxes, confirm and cancel buttons, a
 * history image view and a nested advanced panel. Both inflate overloads build the view tree and
 * hand its root to bind, which can also bind a root that is already inflated. bind resolves every
 * ID in a fixed order and throws a NullPointerException naming the first one it cannot find, so a
 * binding either holds all twelve views or is not created. Nothing here links the advanced check
 * box to the panel's visibility.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrivex.app.R;

/**
 * 搜索对话框布局视图绑定类
 */
public final class DialogSearchBinding implements ViewBinding {
  /**
   * Root of the bound layout, returned as-is by getRoot; it is distinct from advancedPanel, which
   * is a nested LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested LinearLayout found by ID below the root, not the root itself.
   */
  @NonNull
  public final LinearLayout advancedPanel;

  @NonNull
  public final Button btnSearchCancel;

  @NonNull
  public final Button btnSearchConfirm;

  /**
   * Typed as ImageView, so only ImageView and View methods are reachable through this field, even
   * though its ID reads like a button.
   */
  @NonNull
  public final ImageView btnSearchHistory;

  @NonNull
  public final CheckBox cbAdvancedSearch;

  @NonNull
  public final CheckBox cbCaseSensitive;

  @NonNull
  public final CheckBox cbRegex;

  @NonNull
  public final CheckBox cbSearchSubdirectories;

  @NonNull
  public final EditText etContentSearch;

  @NonNull
  public final EditText etSearchFileName;

  @NonNull
  public final EditText etSizeMax;

  @NonNull
  public final EditText etSizeMin;

  /**
   * Private, so instances exist only after bind has found all twelve views; argument order follows
   * the ID lookup order in bind.
   */
  private DialogSearchBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout advancedPanel, @NonNull Button btnSearchCancel,
      @NonNull Button btnSearchConfirm, @NonNull ImageView btnSearchHistory,
      @NonNull CheckBox cbAdvancedSearch, @NonNull CheckBox cbCaseSensitive,
      @NonNull CheckBox cbRegex, @NonNull CheckBox cbSearchSubdirectories,
      @NonNull EditText etContentSearch, @NonNull EditText etSearchFileName,
      @NonNull EditText etSizeMax, @NonNull EditText etSizeMin) {
    this.rootView = rootView;
    this.advancedPanel = advancedPanel;
    this.btnSearchCancel = btnSearchCancel;
    this.btnSearchConfirm = btnSearchConfirm;
    this.btnSearchHistory = btnSearchHistory;
    this.cbAdvancedSearch = cbAdvancedSearch;
    this.cbCaseSensitive = cbCaseSensitive;
    this.cbRegex = cbRegex;
    this.cbSearchSubdirectories = cbSearchSubdirectories;
    this.etContentSearch = etContentSearch;
    this.etSearchFileName = etSearchFileName;
    this.etSizeMax = etSizeMax;
    this.etSizeMin = etSizeMin;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without a parent, so the root gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; attaching is done by hand below, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSearchBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block so its ID can be reported.
    int id;
    // Lookups run in alphabetical ID order, and id is reassigned before each one, so the failing
    // ID survives the break. For example, if the first seven views are found but
    // cbSearchSubdirectories is missing, the message names cbSearchSubdirectories and the four
    // text fields are never searched.
    missingId: {
      id = R.id.advancedPanel;
      LinearLayout advancedPanel = ViewBindings.findChildViewById(rootView, id);
      if (advancedPanel == null) {
        break missingId;
      }

      id = R.id.btnSearchCancel;
      Button btnSearchCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchCancel == null) {
        break missingId;
      }

      id = R.id.btnSearchConfirm;
      Button btnSearchConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchConfirm == null) {
        break missingId;
      }

      id = R.id.btnSearchHistory;
      // The lookup returns whatever view carries this ID, typed as ImageView; the view in the
      // layout must therefore be an ImageView or a subclass of it.
      ImageView btnSearchHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchHistory == null) {
        break missingId;
      }

      id = R.id.cbAdvancedSearch;
      CheckBox cbAdvancedSearch = ViewBindings.findChildViewById(rootView, id);
      if (cbAdvancedSearch == null) {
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

      id = R.id.cbSearchSubdirectories;
      CheckBox cbSearchSubdirectories = ViewBindings.findChildViewById(rootView, id);
      if (cbSearchSubdirectories == null) {
        break missingId;
      }

      id = R.id.etContentSearch;
      EditText etContentSearch = ViewBindings.findChildViewById(rootView, id);
      if (etContentSearch == null) {
        break missingId;
      }

      id = R.id.etSearchFileName;
      EditText etSearchFileName = ViewBindings.findChildViewById(rootView, id);
      if (etSearchFileName == null) {
        break missingId;
      }

      id = R.id.etSizeMax;
      EditText etSizeMax = ViewBindings.findChildViewById(rootView, id);
      if (etSizeMax == null) {
        break missingId;
      }

      id = R.id.etSizeMin;
      EditText etSizeMin = ViewBindings.findChildViewById(rootView, id);
      if (etSizeMin == null) {
        break missingId;
      }

      // Reached only after all twelve lookups succeed. The cast throws ClassCastException if the
      // layout root is not a LinearLayout.
      return new DialogSearchBinding((LinearLayout) rootView, advancedPanel, btnSearchCancel,
          btnSearchConfirm, btnSearchHistory, cbAdvancedSearch, cbCaseSensitive, cbRegex,
          cbSearchSubdirectories, etContentSearch, etSearchFileName, etSizeMax, etSizeMin);
    }
    // getResourceName turns the integer ID into its package-qualified name, so the message names
    // the view instead of giving a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
