/*
 * Gives typed, non-null access to the seven child views of the item_query_result_consolidated
 * layout, whose root is a ConstraintLayout. The inflate overloads build the view tree and pass its
 * root to bind, which resolves each child by id and builds the object only after all seven are
 * found. If any id is absent, bind throws instead, naming the first absent id in its lookup order.
 * Each public field is set once by the private constructor and never changes.
 */
package com.obmelix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obmelix.android.R;

public final class ItemQueryResultConsolidatedBinding implements ViewBinding {
    /**
     * Private; getRoot hands it out typed as ConstraintLayout, matching the cast in bind.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView btnResultRetry;

    /**
     * Typed as a plain View, so bind accepts a view of any class under this id.
     */
    @NonNull
    public final View divider;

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
     * Only bind calls this, after checking each of the seven views for null.
     */
    private ItemQueryResultConsolidatedBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView btnResultRetry, @NonNull View divider,
            @NonNull ProgressBar pbResultLoading, @NonNull TextView tvResultContent,
            @NonNull TextView tvResultIdentifier, @NonNull TextView tvResultName,
            @NonNull TextView tvResultStatus) {
        this.rootView = rootView;
        this.btnResultRetry = btnResultRetry;
        this.divider = divider;
        this.pbResultLoading = pbResultLoading;
        this.tvResultContent = tvResultContent;
        this.tvResultIdentifier = tvResultIdentifier;
        this.tvResultName = tvResultName;
        this.tvResultStatus = tvResultStatus;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemQueryResultConsolidatedBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, the root gets no layout params from a container and is returned
        // unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemQueryResultConsolidatedBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is never left to the inflater, so the returned root is always the
        // ConstraintLayout itself; a non-null parent only supplies layout params.
        View root = inflater.inflate(R.layout.item_query_result_consolidated, parent, false);
        if (attachToParent) {
            // If attachToParent is true, parent must be non-null or this throws a
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemQueryResultConsolidatedBinding bind(@NonNull View rootView) {
        // A missing view breaks out of the block with its id kept for the error message.
        int id;
        missingId: {
            // The retry button is looked up first, so a layout lacking it and any later view
            // reports only the retry button's id.
            id = R.id.btnResultRetry;
            ImageView btnResultRetry = ViewBindings.findChildViewById(rootView, id);
            if (btnResultRetry == null) {
                break missingId;
            }

            id = R.id.divider;
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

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

            // The root is cast only once all children are found; a root of another type throws
            // ClassCastException rather than the missing-view error.
            return new ItemQueryResultConsolidatedBinding((ConstraintLayout) rootView,
                    btnResultRetry, divider, pbResultLoading, tvResultContent, tvResultIdentifier,
                    tvResultName, tvResultStatus);
        }
        // Only a break reaches this line, leaving in id the one id whose lookup returned null; its
        // resource name becomes part of the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
