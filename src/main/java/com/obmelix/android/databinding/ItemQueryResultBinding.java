/*
 * Gives typed, non-null access to the five child views of the item_query_result layout, whose root
 * is a MaterialCardView. Both inflate overloads build the view tree and hand its root to bind,
 * which looks up each child by id in a fixed order. It calls the private constructor only once all
 * five are found, so every field is set once and never holds null.
 */
package com.obmelix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.obmelix.android.R;

public final class ItemQueryResultBinding implements ViewBinding {
    /**
     * Kept private and reached only through getRoot, which returns it typed as MaterialCardView,
     * the type bind casts the root to.
     */
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final ProgressBar pbResultLoading;

    @NonNull
    public final TextView tvResultContent;

    @NonNull
    public final TextView tvResultIdentifier;

    @NonNull
    public final TextView tvResultName;

    @NonNull
    public final TextView tvResultStatus;

    /**
     * Private, so bind is the only way to get an instance, and bind passes only views it has
     * already checked for null.
     */
    private ItemQueryResultBinding(@NonNull MaterialCardView rootView,
            @NonNull ProgressBar pbResultLoading, @NonNull TextView tvResultContent,
            @NonNull TextView tvResultIdentifier, @NonNull TextView tvResultName,
            @NonNull TextView tvResultStatus) {
        this.rootView = rootView;
        this.pbResultLoading = pbResultLoading;
        this.tvResultContent = tvResultContent;
        this.tvResultIdentifier = tvResultIdentifier;
        this.tvResultName = tvResultName;
        this.tvResultStatus = tvResultStatus;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemQueryResultBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is passed, so the root gets no layout params from a container and stays
        // detached until the caller adds it somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemQueryResultBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is never told to attach, so it returns the card rather than the parent; the
        // parent here only shapes the root's layout params, and attaching is done by hand below.
        View root = inflater.inflate(R.layout.item_query_result, parent, false);
        if (attachToParent) {
            // With attachToParent true, parent must not be null, or this call throws a
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemQueryResultBinding bind(@NonNull View rootView) {
        // A missing view breaks out of the block with its id kept for the error message.
        int id;
        missingId: {
            // Checks run in this order and stop at the first miss, so if the progress bar and a
            // text view are both absent, only the progress bar's id is reported.
            id = R.id.pbResultLoading;
            ProgressBar pbResultLoading = ViewBindings.findChildViewById(rootView, id);
            if (pbResultLoading == null) {
                break missingId;
            }

            id = R.id.tvResultContent;
            TextView tvResultContent = ViewBindings.findChildViewById(rootView, id);
            if (tvResultContent == null) {
                break missingId;
            }

            id = R.id.tvResultIdentifier;
            TextView tvResultIdentifier = ViewBindings.findChildViewById(rootView, id);
            if (tvResultIdentifier == null) {
                break missingId;
            }

            id = R.id.tvResultName;
            TextView tvResultName = ViewBindings.findChildViewById(rootView, id);
            if (tvResultName == null) {
                break missingId;
            }

            id = R.id.tvResultStatus;
            TextView tvResultStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvResultStatus == null) {
                break missingId;
            }

            // The cast runs only after every child was found; a root that is not a
            // MaterialCardView throws ClassCastException here, not the missing-view error below.
            return new ItemQueryResultBinding((MaterialCardView) rootView, pbResultLoading,
                    tvResultContent, tvResultIdentifier, tvResultName, tvResultStatus);
        }
        // Reached only through a break, so id holds the one id that was not found; getResourceName
        // turns it into a package:type/name string for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
