/*
 * Wraps the item_template_option layout, a MaterialCardView holding two text views, in an object
 * with typed, non-null fields. Both inflate overloads end in bind, which takes the card from the
 * root and finds the name and state text views by id. bind builds the object only when both are
 * found; otherwise it throws, naming the first one missing.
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

public final class ItemTemplateOptionBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    /**
     * The same object as rootView: bind assigns both from the one root.
     */
    @NonNull
    public final MaterialCardView cardTemplateOption;

    @NonNull
    public final TextView tvTemplateOptionName;

    @NonNull
    public final TextView tvTemplateOptionState;

    /**
     * Private; only bind builds an instance, passing views already checked for null.
     */
    private ItemTemplateOptionBinding(@NonNull MaterialCardView rootView,
            @NonNull MaterialCardView cardTemplateOption, @NonNull TextView tvTemplateOptionName,
            @NonNull TextView tvTemplateOptionState) {
        this.rootView = rootView;
        this.cardTemplateOption = cardTemplateOption;
        this.tvTemplateOptionName = tvTemplateOptionName;
        this.tvTemplateOptionState = tvTemplateOptionState;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTemplateOptionBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the card comes back detached and without layout params from a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTemplateOptionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches, so the result is the card itself; a non-null parent only
        // sets the card's layout params before the manual attach below.
        View root = inflater.inflate(R.layout.item_template_option, parent, false);
        if (attachToParent) {
            // attachToParent true with a null parent throws a NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTemplateOptionBinding bind(@NonNull View rootView) {
        // A missing view breaks out of the block with its id kept for the error message.
        int id;
        missingId: {
            // The card is the root, not a child, so it comes from casting the root; the cast runs
            // before any lookup, so a root of another type throws ClassCastException before any id
            // is checked.
            MaterialCardView cardTemplateOption = (MaterialCardView) rootView;

            id = R.id.tv_template_option_name;
            TextView tvTemplateOptionName = ViewBindings.findChildViewById(rootView, id);
            if (tvTemplateOptionName == null) {
                break missingId;
            }

            // Checked after the name view, so when both are absent the error names the name view's
            // id.
            id = R.id.tv_template_option_state;
            TextView tvTemplateOptionState = ViewBindings.findChildViewById(rootView, id);
            if (tvTemplateOptionState == null) {
                break missingId;
            }

            return new ItemTemplateOptionBinding((MaterialCardView) rootView, cardTemplateOption,
                    tvTemplateOptionName, tvTemplateOptionState);
        }
        // Only a break reaches this line, leaving in id the text view id that was not found;
        // getResourceName turns it into the name shown in the exception.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
