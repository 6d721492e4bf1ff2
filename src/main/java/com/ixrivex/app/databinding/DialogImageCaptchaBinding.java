/*
 * Binds the dialog_image_captcha layout, which has two buttons, a text field and an image view
 * under a LinearLayout root, and exposes them as public final fields. Both inflate overloads build
 * the view tree and hand it to bind, which can also be used on a root that is already inflated.
 * The four IDs are looked up in a fixed order, and the first one not found is reported by its
 * resource name in a NullPointerException.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrivex.app.R;

public final class DialogImageCaptchaBinding implements ViewBinding {
  /**
   * Root of the bound layout, returned as-is by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnConfirmCaptcha;

  @NonNull
  public final Button btnRefreshCaptcha;

  @NonNull
  public final EditText etImageCaptcha;

  @NonNull
  public final ImageView ivCaptcha;

  /**
   * Private, so the only way to get an instance is through bind, after every view has been found.
   */
  private DialogImageCaptchaBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnConfirmCaptcha, @NonNull Button btnRefreshCaptcha,
      @NonNull EditText etImageCaptcha, @NonNull ImageView ivCaptcha) {
    this.rootView = rootView;
    this.btnConfirmCaptcha = btnConfirmCaptcha;
    this.btnRefreshCaptcha = btnRefreshCaptcha;
    this.etImageCaptcha = etImageCaptcha;
    this.ivCaptcha = ivCaptcha;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogImageCaptchaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogImageCaptchaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching; the parent only supplies layout params. Attaching is done by
    // hand afterwards, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_image_captcha, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogImageCaptchaBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block so its ID can be reported.
    int id;
    // id is reassigned before each lookup, so after a break it still holds the failing ID. For
    // example, if both buttons are found but etImageCaptcha is absent, the message names
    // etImageCaptcha and ivCaptcha is never searched.
    missingId: {
      id = R.id.btnConfirmCaptcha;
      Button btnConfirmCaptcha = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmCaptcha == null) {
        break missingId;
      }

      id = R.id.btnRefreshCaptcha;
      Button btnRefreshCaptcha = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshCaptcha == null) {
        break missingId;
      }

      id = R.id.etImageCaptcha;
      EditText etImageCaptcha = ViewBindings.findChildViewById(rootView, id);
      if (etImageCaptcha == null) {
        break missingId;
      }

      id = R.id.ivCaptcha;
      ImageView ivCaptcha = ViewBindings.findChildViewById(rootView, id);
      if (ivCaptcha == null) {
        break missingId;
      }

      return new DialogImageCaptchaBinding((LinearLayout) rootView, btnConfirmCaptcha,
          btnRefreshCaptcha, etImageCaptcha, ivCaptcha);
    }
    // getResourceName gives the package-qualified entry name, which makes the message readable
    // instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
