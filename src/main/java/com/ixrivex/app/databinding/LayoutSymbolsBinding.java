/*
 * Binds the layout_symbols layout to typed fields: a horizontally scrolling strip of 28 TextViews
 * and the LinearLayout that holds them. Callers either inflate, which inflates the layout and
 * hands the result to bind, or call bind on a view that is already inflated; both paths end in
 * bind. bind looks up every required child by ID and fails fast, naming the first ID it cannot
 * find. Once built, the object only holds references to views owned by the view hierarchy and
 * never changes them.
 */
package com.ixrivex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrivex.app.R;

/**
 * Immutable holder: every field is final and set once in the private constructor, so bind is the
 * only way to get an instance.
 */
public final class LayoutSymbolsBinding implements ViewBinding {
    /**
     * Returned by getRoot; bind casts the incoming view to HorizontalScrollView, so a root of any
     * other type throws ClassCastException rather than the missing-view exception.
     */
    private final HorizontalScrollView rootView;

    /**
     * Fields follow string order of their names (symbol1, symbol10 to symbol19, symbol2, symbol20
     * and so on), not numeric order, and the constructor parameters use the same order.
     */
    public final TextView symbol1;

    public final TextView symbol10;

    public final TextView symbol11;

    public final TextView symbol12;

    public final TextView symbol13;

    public final TextView symbol14;

    public final TextView symbol15;

    public final TextView symbol16;

    public final TextView symbol17;

    public final TextView symbol18;

    public final TextView symbol19;

    public final TextView symbol2;

    public final TextView symbol20;

    public final TextView symbol21;

    public final TextView symbol22;

    public final TextView symbol23;

    public final TextView symbol24;

    public final TextView symbol25;

    public final TextView symbol26;

    public final TextView symbol27;

    public final TextView symbol28;

    public final TextView symbol3;

    public final TextView symbol4;

    public final TextView symbol5;

    public final TextView symbol6;

    public final TextView symbol7;

    public final TextView symbol8;

    public final TextView symbol9;

    /**
     * Looked up by its own ID, separately from the symbols, so bind does not check that the symbol
     * views are actually children of this container.
     */
    public final LinearLayout symbolsContainer;

    /**
     * Arguments are positional and all but two share the TextView type, so swapping two symbols in
     * a call still compiles but binds each field to the wrong view.
     */
    private LayoutSymbolsBinding(@NonNull HorizontalScrollView rootView, @NonNull TextView symbol1,
            @NonNull TextView symbol10, @NonNull TextView symbol11, @NonNull TextView symbol12,
            @NonNull TextView symbol13, @NonNull TextView symbol14, @NonNull TextView symbol15,
            @NonNull TextView symbol16, @NonNull TextView symbol17, @NonNull TextView symbol18,
            @NonNull TextView symbol19, @NonNull TextView symbol2, @NonNull TextView symbol20,
            @NonNull TextView symbol21, @NonNull TextView symbol22, @NonNull TextView symbol23,
            @NonNull TextView symbol24, @NonNull TextView symbol25, @NonNull TextView symbol26,
            @NonNull TextView symbol27, @NonNull TextView symbol28, @NonNull TextView symbol3,
            @NonNull TextView symbol4, @NonNull TextView symbol5, @NonNull TextView symbol6,
            @NonNull TextView symbol7, @NonNull TextView symbol8, @NonNull TextView symbol9,
            @NonNull LinearLayout symbolsContainer) {
        this.rootView = rootView;
        this.symbol1 = symbol1;
        this.symbol10 = symbol10;
        this.symbol11 = symbol11;
        this.symbol12 = symbol12;
        this.symbol13 = symbol13;
        this.symbol14 = symbol14;
        this.symbol15 = symbol15;
        this.symbol16 = symbol16;
        this.symbol17 = symbol17;
        this.symbol18 = symbol18;
        this.symbol19 = symbol19;
        this.symbol2 = symbol2;
        this.symbol20 = symbol20;
        this.symbol21 = symbol21;
        this.symbol22 = symbol22;
        this.symbol23 = symbol23;
        this.symbol24 = symbol24;
        this.symbol25 = symbol25;
        this.symbol26 = symbol26;
        this.symbol27 = symbol27;
        this.symbol28 = symbol28;
        this.symbol3 = symbol3;
        this.symbol4 = symbol4;
        this.symbol5 = symbol5;
        this.symbol6 = symbol6;
        this.symbol7 = symbol7;
        this.symbol8 = symbol8;
        this.symbol9 = symbol9;
        this.symbolsContainer = symbolsContainer;
    }

    @Override
    @NonNull
    public HorizontalScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutSymbolsBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and no attaching, the root gets no layout params from a parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutSymbolsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always passes false and attaches by hand below, so root is the inflated layout itself
        // and not the parent, which is what inflate returns when it attaches.
        View root = inflater.inflate(R.layout.layout_symbols, parent, false);
        if (attachToParent) {
            // If attachToParent is true, parent must be non-null, or this throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutSymbolsBinding bind(@NonNull View rootView) {
        // Declared outside the labelled block so that, after a break, it still holds the ID whose
        // lookup failed.
        int id;
        // Each lookup breaks out on null, and success returns from inside the block, so reaching
        // the code after it always means a view was missing. Lookup order decides which ID is
        // reported: if symbol_10 and symbol_3 are both absent, symbol_10 is named because it is
        // checked first.
        missingId: {
            id = R.id.symbol_1;
            // Searches the children of rootView for the ID and returns null when no match exists,
            // which triggers the break.
            TextView symbol1 = ViewBindings.findChildViewById(rootView, id);
            if (symbol1 == null) {
                break missingId;
            }

            id = R.id.symbol_10;
            TextView symbol10 = ViewBindings.findChildViewById(rootView, id);
            if (symbol10 == null) {
                break missingId;
            }

            id = R.id.symbol_11;
            TextView symbol11 = ViewBindings.findChildViewById(rootView, id);
            if (symbol11 == null) {
                break missingId;
            }

            id = R.id.symbol_12;
            TextView symbol12 = ViewBindings.findChildViewById(rootView, id);
            if (symbol12 == null) {
                break missingId;
            }

            id = R.id.symbol_13;
            TextView symbol13 = ViewBindings.findChildViewById(rootView, id);
            if (symbol13 == null) {
                break missingId;
            }

            id = R.id.symbol_14;
            TextView symbol14 = ViewBindings.findChildViewById(rootView, id);
            if (symbol14 == null) {
                break missingId;
            }

            id = R.id.symbol_15;
            TextView symbol15 = ViewBindings.findChildViewById(rootView, id);
            if (symbol15 == null) {
                break missingId;
            }

            id = R.id.symbol_16;
            TextView symbol16 = ViewBindings.findChildViewById(rootView, id);
            if (symbol16 == null) {
                break missingId;
            }

            id = R.id.symbol_17;
            TextView symbol17 = ViewBindings.findChildViewById(rootView, id);
            if (symbol17 == null) {
                break missingId;
            }

            id = R.id.symbol_18;
            TextView symbol18 = ViewBindings.findChildViewById(rootView, id);
            if (symbol18 == null) {
                break missingId;
            }

            id = R.id.symbol_19;
            TextView symbol19 = ViewBindings.findChildViewById(rootView, id);
            if (symbol19 == null) {
                break missingId;
            }

            id = R.id.symbol_2;
            TextView symbol2 = ViewBindings.findChildViewById(rootView, id);
            if (symbol2 == null) {
                break missingId;
            }

            id = R.id.symbol_20;
            TextView symbol20 = ViewBindings.findChildViewById(rootView, id);
            if (symbol20 == null) {
                break missingId;
            }

            id = R.id.symbol_21;
            TextView symbol21 = ViewBindings.findChildViewById(rootView, id);
            if (symbol21 == null) {
                break missingId;
            }

            id = R.id.symbol_22;
            TextView symbol22 = ViewBindings.findChildViewById(rootView, id);
            if (symbol22 == null) {
                break missingId;
            }

            id = R.id.symbol_23;
            TextView symbol23 = ViewBindings.findChildViewById(rootView, id);
            if (symbol23 == null) {
                break missingId;
            }

            id = R.id.symbol_24;
            TextView symbol24 = ViewBindings.findChildViewById(rootView, id);
            if (symbol24 == null) {
                break missingId;
            }

            id = R.id.symbol_25;
            TextView symbol25 = ViewBindings.findChildViewById(rootView, id);
            if (symbol25 == null) {
                break missingId;
            }

            id = R.id.symbol_26;
            TextView symbol26 = ViewBindings.findChildViewById(rootView, id);
            if (symbol26 == null) {
                break missingId;
            }

            id = R.id.symbol_27;
            TextView symbol27 = ViewBindings.findChildViewById(rootView, id);
            if (symbol27 == null) {
                break missingId;
            }

            id = R.id.symbol_28;
            TextView symbol28 = ViewBindings.findChildViewById(rootView, id);
            if (symbol28 == null) {
                break missingId;
            }

            id = R.id.symbol_3;
            TextView symbol3 = ViewBindings.findChildViewById(rootView, id);
            if (symbol3 == null) {
                break missingId;
            }

            id = R.id.symbol_4;
            TextView symbol4 = ViewBindings.findChildViewById(rootView, id);
            if (symbol4 == null) {
                break missingId;
            }

            id = R.id.symbol_5;
            TextView symbol5 = ViewBindings.findChildViewById(rootView, id);
            if (symbol5 == null) {
                break missingId;
            }

            id = R.id.symbol_6;
            TextView symbol6 = ViewBindings.findChildViewById(rootView, id);
            if (symbol6 == null) {
                break missingId;
            }

            id = R.id.symbol_7;
            TextView symbol7 = ViewBindings.findChildViewById(rootView, id);
            if (symbol7 == null) {
                break missingId;
            }

            id = R.id.symbol_8;
            TextView symbol8 = ViewBindings.findChildViewById(rootView, id);
            if (symbol8 == null) {
                break missingId;
            }

            id = R.id.symbol_9;
            TextView symbol9 = ViewBindings.findChildViewById(rootView, id);
            if (symbol9 == null) {
                break missingId;
            }

            // Checked last, so it is only reported when all 28 symbol views were found.
            id = R.id.symbolsContainer;
            LinearLayout symbolsContainer = ViewBindings.findChildViewById(rootView, id);
            if (symbolsContainer == null) {
                break missingId;
            }

            // Only reached when every lookup succeeded, so none of the constructor arguments is
            // null.
            return new LayoutSymbolsBinding((HorizontalScrollView) rootView, symbol1, symbol10, symbol11, symbol12,
                    symbol13, symbol14, symbol15, symbol16, symbol17, symbol18, symbol19, symbol2, symbol20, symbol21,
                    symbol22, symbol23, symbol24, symbol25, symbol26, symbol27, symbol28, symbol3, symbol4, symbol5,
                    symbol6, symbol7, symbol8, symbol9, symbolsContainer);
        }
        // Turns the numeric ID into its readable resource name for the message, which helps trace
        // a layout that lacks a view or gives it a different ID.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here, rather than returning a partial binding, keeps every public field
        // non-null for callers.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
