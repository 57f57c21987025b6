/*
 * Binds the permission notice dialog layout, dialog_permission_notice: positive and negative
 * Material buttons, an icon, a features container, and a subtitle and title text. inflate creates
 * the tree and hands its root to bind. bind resolves the six views in order and throws
 * NullPointerException at the first missing id. Only after all are found does it cast the root to
 * LinearLayout and store everything in final fields. Callers read views from the public fields and
 * attach getRoot to the dialog.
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

import com.google.android.material.button.MaterialButton;
import com.obmelix.android.R;

/**
 * 权限说明弹窗布局
 */
public final class DialogPermissionNoticeBinding implements ViewBinding {
    /**
     * Exposed through getRoot as a LinearLayout, which bind guarantees by casting before
     * construction.
     */
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton btnDialogNegative;

    @NonNull
    public final MaterialButton btnDialogPositive;

    @NonNull
    public final ImageView ivDialogIcon;

    /**
     * A LinearLayout inside the dialog; bind only checks it exists and with which class, not what
     * children it has.
     */
    @NonNull
    public final LinearLayout llPermissionFeatures;

    @NonNull
    public final TextView tvDialogSubtitle;

    @NonNull
    public final TextView tvDialogTitle;

    private DialogPermissionNoticeBinding(
            @NonNull LinearLayout rootView,
            @NonNull MaterialButton btnDialogNegative,
            @NonNull MaterialButton btnDialogPositive,
            @NonNull ImageView ivDialogIcon,
            @NonNull LinearLayout llPermissionFeatures,
            @NonNull TextView tvDialogSubtitle,
            @NonNull TextView tvDialogTitle) {
        this.rootView = rootView;
        this.btnDialogNegative = btnDialogNegative;
        this.btnDialogPositive = btnDialogPositive;
        this.ivDialogIcon = ivDialogIcon;
        this.llPermissionFeatures = llPermissionFeatures;
        this.tvDialogSubtitle = tvDialogSubtitle;
        this.tvDialogTitle = tvDialogTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogPermissionNoticeBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attachment, so the dialog owner decides where
        // getRoot() goes.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogPermissionNoticeBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attach is forced to false so inflate returns the layout root instead of parent; parent,
        // when given, only shapes the root's layout params.
        View root = inflater.inflate(R.layout.dialog_permission_notice, parent, false);
        if (attachToParent) {
            // Callers passing true must also pass a non-null parent, since addView on null throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogPermissionNoticeBinding bind(@NonNull View rootView) {
        // Reused for every lookup so the thrown message names the id that was missing, e.g. a
        // layout without iv_dialog_icon reports the resource name for iv_dialog_icon.
        int id;

        id = R.id.btn_dialog_negative;
        // The generic lookup casts to MaterialButton at this assignment, so a view with this id of
        // another class throws ClassCastException rather than the missing-view
        // NullPointerException below.
        MaterialButton btnDialogNegative = ViewBindings.findChildViewById(rootView, id);
        if (btnDialogNegative == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.btn_dialog_positive;
        MaterialButton btnDialogPositive = ViewBindings.findChildViewById(rootView, id);
        if (btnDialogPositive == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.iv_dialog_icon;
        ImageView ivDialogIcon = ViewBindings.findChildViewById(rootView, id);
        if (ivDialogIcon == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.ll_permission_features;
        LinearLayout llPermissionFeatures = ViewBindings.findChildViewById(rootView, id);
        if (llPermissionFeatures == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.tv_dialog_subtitle;
        TextView tvDialogSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvDialogSubtitle == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // Checked last, so a layout missing both title and subtitle reports tv_dialog_subtitle
        // first.
        id = R.id.tv_dialog_title;
        TextView tvDialogTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvDialogTitle == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // The LinearLayout cast happens only after all six views were found; a different root
        // class fails here with ClassCastException.
        return new DialogPermissionNoticeBinding(
                (LinearLayout) rootView,
                btnDialogNegative,
                btnDialogPositive,
                ivDialogIcon,
                llPermissionFeatures,
                tvDialogSubtitle,
                tvDialogTitle);
    }
}
