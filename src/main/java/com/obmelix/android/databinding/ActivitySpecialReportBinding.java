/*
 * Wraps the special report window layout, activity_special_report. Both inflate overloads build
 * the view tree and pass its root to bind, which finds the back and copy buttons, the rows
 * container and the title beneath that root. The private constructor stores them in final fields.
 * Views are checked in declaration order, and the first missing one throws, so a caller gets
 * either a complete binding or an exception.
 */
package com.obmelix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obmelix.android.R;

/**
 * 特殊报告独立窗口布局
 */
public final class ActivitySpecialReportBinding implements ViewBinding {
    /**
     * getRoot returns this same instance for the binding's lifetime, typed as LinearLayout because
     * bind casts the root to that class.
     */
    private final LinearLayout rootView;

    @NonNull
    public final TextView btnBack;

    @NonNull
    public final TextView btnCopy;

    @NonNull
    public final LinearLayout layoutRows;

    @NonNull
    public final TextView tvTitle;

    private ActivitySpecialReportBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView btnBack,
            @NonNull TextView btnCopy,
            @NonNull LinearLayout layoutRows,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnCopy = btnCopy;
        this.layoutRows = layoutRows;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySpecialReportBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the root gets no layout params from a container and is not attached, so
        // the caller must place getRoot() itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySpecialReportBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent with attach set to false lets LayoutInflater build layout params from
        // parent but still return the layout's own root; attaching here would return parent
        // instead, and bind would search the wrong tree.
        View root = inflater.inflate(R.layout.activity_special_report, parent, false);
        // parent must be non-null when attachToParent is true, otherwise addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySpecialReportBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup so the error names the exact missing view; for
        // example a layout without btn_back yields "Missing required view with ID:
        // com.obmelix.android:id/btn_back".
        int id;

        id = R.id.btn_back;
        TextView btnBack = ViewBindings.findChildViewById(rootView, id);
        if (btnBack == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.btn_copy;
        TextView btnCopy = ViewBindings.findChildViewById(rootView, id);
        if (btnCopy == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.layout_rows;
        LinearLayout layoutRows = ViewBindings.findChildViewById(rootView, id);
        if (layoutRows == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.tv_title;
        TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvTitle == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // The cast comes after all lookups, so a root that is not a LinearLayout passes every
        // check above and then fails here with ClassCastException.
        return new ActivitySpecialReportBinding((LinearLayout) rootView, btnBack, btnCopy, layoutRows, tvTitle);
    }
}
