/*
 * Wraps the item_special_report_row layout, a LinearLayout holding a status image and two text
 * views, in an object with typed, non-null fields. The inflate overloads create the row and pass
 * its root to bind. bind finds the three children by id in a fixed order and builds the object
 * only when all are present; otherwise it throws, naming the first one absent.
 */
package com.obmelix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obmelix.android.R;

public final class ItemSpecialReportRowBinding implements ViewBinding {
    /**
     * Private; getRoot returns it typed as LinearLayout, the type bind casts the root to.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView ivReportStatus;

    @NonNull
    public final TextView tvReportLabel;

    @NonNull
    public final TextView tvReportValue;

    /**
     * Private, so every instance comes from bind with all three children already checked for null.
     */
    private ItemSpecialReportRowBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView ivReportStatus, @NonNull TextView tvReportLabel,
            @NonNull TextView tvReportValue) {
        this.rootView = rootView;
        this.ivReportStatus = ivReportStatus;
        this.tvReportLabel = tvReportLabel;
        this.tvReportValue = tvReportValue;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSpecialReportRowBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the row gets no layout params from a container and is returned detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSpecialReportRowBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attachment is never left to the inflater, so the returned view is the LinearLayout
        // itself; a non-null parent only supplies layout params.
        View root = inflater.inflate(R.layout.item_special_report_row, parent, false);
        if (attachToParent) {
            // A null parent with attachToParent true throws a NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSpecialReportRowBinding bind(@NonNull View rootView) {
        // A missing view breaks out of the block with its id kept for the error message.
        int id;
        missingId: {
            // The status image is checked first, so if it and a text view are both missing, the
            // error names the image's id.
            id = R.id.iv_report_status;
            ImageView ivReportStatus = ViewBindings.findChildViewById(rootView, id);
            if (ivReportStatus == null) {
                break missingId;
            }

            id = R.id.tv_report_label;
            TextView tvReportLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvReportLabel == null) {
                break missingId;
            }

            id = R.id.tv_report_value;
            TextView tvReportValue = ViewBindings.findChildViewById(rootView, id);
            if (tvReportValue == null) {
                break missingId;
            }

            // This cast runs only after all lookups succeed; a root of another type throws
            // ClassCastException here rather than the missing-view error.
            return new ItemSpecialReportRowBinding((LinearLayout) rootView, ivReportStatus,
                    tvReportLabel, tvReportValue);
        }
        // Reachable only through a break, so id is the id whose lookup returned null, and its
        // resource name goes into the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
