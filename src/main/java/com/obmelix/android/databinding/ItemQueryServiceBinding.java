/*
 * Wraps the item_query_service layout, a MaterialCardView holding two text views, in an object
 * with typed, non-null fields. Inflating always ends in bind, which takes the card from the root
 * itself and finds the two text views by id. If either text view is absent, bind throws with the
 * resource name of the first absent one.
 */
package com.obmelix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.obmelix.android.R;

public final class ItemQueryServiceBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    /**
     * Points to the same object as rootView, since bind fills both from the one root view.
     */
    @NonNull
    public final MaterialCardView cardQueryService;

    @NonNull
    public final TextView tvQueryServiceName;

    @NonNull
    public final TextView tvQueryServiceSubtitle;

    private ItemQueryServiceBinding(@NonNull MaterialCardView rootView,
            @NonNull MaterialCardView cardQueryService, @NonNull TextView tvQueryServiceName,
            @NonNull TextView tvQueryServiceSubtitle) {
        this.rootView = rootView;
        this.cardQueryService = cardQueryService;
        this.tvQueryServiceName = tvQueryServiceName;
        this.tvQueryServiceSubtitle = tvQueryServiceSubtitle;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemQueryServiceBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the card is returned detached and without layout params from a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemQueryServiceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is never attached by the inflater, so inflate returns the card itself, and
        // adding it to the parent is done by hand below.
        View root = inflater.inflate(R.layout.item_query_service, parent, false);
        if (attachToParent) {
            // A true attachToParent with a null parent throws a NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemQueryServiceBinding bind(@NonNull View rootView) {
        // A missing view breaks out of the block with its id kept for the error message.
        int id;
        missingId: {
            // The card is the root, not a child, so it is taken by casting the root; this cast
            // runs before any lookup, so a root of another type fails with ClassCastException
            // before any missing-view error.
            MaterialCardView cardQueryService = (MaterialCardView) rootView;

            id = R.id.tv_query_service_name;
            TextView tvQueryServiceName = ViewBindings.findChildViewById(rootView, id);
            if (tvQueryServiceName == null) {
                break missingId;
            }

            // Checked after the name view, so when both are missing the error names the name
            // view's id.
            id = R.id.tv_query_service_subtitle;
            TextView tvQueryServiceSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (tvQueryServiceSubtitle == null) {
                break missingId;
            }

            return new ItemQueryServiceBinding((MaterialCardView) rootView, cardQueryService,
                    tvQueryServiceName, tvQueryServiceSubtitle);
        }
        // Only a break gets here, with id holding the text view id that was not found; its
        // resource name is put in the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
