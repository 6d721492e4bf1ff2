/*
 * Wraps an inflated create-project form whose root is a LinearLayout, and exposes its ten inner
 * views: a button, text inputs, two auto-complete fields, a text input layout and a toolbar. The
 * inflate overloads create the view tree and hand it to bind, which is also the entry point for a
 * tree inflated elsewhere. bind either returns a fully populated instance or throws, so callers
 * never need null checks on these fields.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.ixrivex.app.R;

/**
 * ViewBinding for activity_create_project layout
 */
public final class ActivityCreateProjectBinding implements ViewBinding {
    /**
     * Returned by getRoot; it is not among the looked-up children, because bind receives it as the
     * root that it searches beneath.
     */
    private final LinearLayout rootView;

    public final MaterialButton btnCreate;
    public final TextInputEditText etAuthor;
    public final TextInputEditText etDescription;
    public final TextInputEditText etGitRepo;
    /**
     * This field and etLanguage are looked up as AutoCompleteTextView, not TextInputEditText; a
     * layout that declares them as another view type fails at lookup time.
     */
    public final AutoCompleteTextView etJdkVersion;
    public final AutoCompleteTextView etLanguage;
    public final TextInputEditText etPackageName;
    public final TextInputEditText etProjectName;
    public final TextInputLayout jdkLayout;
    public final Toolbar toolbar;

    private ActivityCreateProjectBinding(LinearLayout rootView, MaterialButton btnCreate,
            TextInputEditText etAuthor, TextInputEditText etDescription, TextInputEditText etGitRepo,
            AutoCompleteTextView etJdkVersion, AutoCompleteTextView etLanguage,
            TextInputEditText etPackageName, TextInputEditText etProjectName,
            TextInputLayout jdkLayout, Toolbar toolbar) {
        this.rootView = rootView;
        this.btnCreate = btnCreate;
        this.etAuthor = etAuthor;
        this.etDescription = etDescription;
        this.etGitRepo = etGitRepo;
        this.etJdkVersion = etJdkVersion;
        this.etLanguage = etLanguage;
        this.etPackageName = etPackageName;
        this.etProjectName = etProjectName;
        this.jdkLayout = jdkLayout;
        this.toolbar = toolbar;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityCreateProjectBinding inflate(LayoutInflater inflater) {
        // Delegates with a null parent and false, so the root is neither attached nor given
        // parent-derived layout params.
        return inflate(inflater, null, false);
    }

    public static ActivityCreateProjectBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The false flag keeps the inflater from attaching the root; the attachToParent branch
        // below does that itself.
        View root = inflater.inflate(R.layout.activity_create_project, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityCreateProjectBinding bind(View rootView) {
        int id;
        // Lookups run in field order and stop at the first absent view. For example, if both
        // etJdkVersion and toolbar are missing, the break after the etJdkVersion lookup leaves id
        // equal to R.id.etJdkVersion, so only that name reaches the exception message.
        missingId: {
            id = R.id.btnCreate;
            MaterialButton btnCreate = ViewBindings.findChildViewById(rootView, id);
            if (btnCreate == null) {
                break missingId;
            }
            id = R.id.etAuthor;
            TextInputEditText etAuthor = ViewBindings.findChildViewById(rootView, id);
            if (etAuthor == null) {
                break missingId;
            }
            id = R.id.etDescription;
            TextInputEditText etDescription = ViewBindings.findChildViewById(rootView, id);
            if (etDescription == null) {
                break missingId;
            }
            id = R.id.etGitRepo;
            TextInputEditText etGitRepo = ViewBindings.findChildViewById(rootView, id);
            if (etGitRepo == null) {
                break missingId;
            }
            id = R.id.etJdkVersion;
            AutoCompleteTextView etJdkVersion = ViewBindings.findChildViewById(rootView, id);
            if (etJdkVersion == null) {
                break missingId;
            }
            id = R.id.etLanguage;
            AutoCompleteTextView etLanguage = ViewBindings.findChildViewById(rootView, id);
            if (etLanguage == null) {
                break missingId;
            }
            id = R.id.etPackageName;
            TextInputEditText etPackageName = ViewBindings.findChildViewById(rootView, id);
            if (etPackageName == null) {
                break missingId;
            }
            id = R.id.etProjectName;
            TextInputEditText etProjectName = ViewBindings.findChildViewById(rootView, id);
            if (etProjectName == null) {
                break missingId;
            }
            id = R.id.jdkLayout;
            TextInputLayout jdkLayout = ViewBindings.findChildViewById(rootView, id);
            if (jdkLayout == null) {
                break missingId;
            }
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // The arguments are positional and several share a type, so swapping two
            // TextInputEditText values still compiles but binds the wrong fields.
            return new ActivityCreateProjectBinding((LinearLayout) rootView, btnCreate,
                    etAuthor, etDescription, etGitRepo, etJdkVersion, etLanguage,
                    etPackageName, etProjectName, jdkLayout, toolbar);
        }
        // Turns the numeric ID into its full resource name, so the message names the view instead
        // of showing an integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
