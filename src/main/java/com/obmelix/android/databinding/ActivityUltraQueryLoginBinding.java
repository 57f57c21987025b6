/*
 * Binds the Ultra query login window layout, activity_ultra_query_login, which holds back and
 * reload buttons, a progress bar, a hint text and a WebView. Callers either inflate the layout or
 * hand an existing root to bind. bind checks the five views in field order, and the first one it
 * cannot find throws NullPointerException naming its resource id. Later views are not looked up
 * after that. The resulting instance exposes every view as a non-null public final field, plus the
 * LinearLayout root through getRoot.
 */
package com.obmelix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obmelix.android.R;

/**
 * Ultra 查询登录网页窗口布局
 */
public final class ActivityUltraQueryLoginBinding implements ViewBinding {
    /**
     * Held privately and exposed through getRoot so the root keeps its LinearLayout type for
     * callers.
     */
    private final LinearLayout rootView;

    @NonNull
    public final TextView btnLoginWebBack;

    @NonNull
    public final TextView btnLoginWebReload;

    @NonNull
    public final ProgressBar progressLoginWeb;

    @NonNull
    public final TextView tvLoginWebHint;

    @NonNull
    public final WebView webViewLogin;

    private ActivityUltraQueryLoginBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView btnLoginWebBack,
            @NonNull TextView btnLoginWebReload,
            @NonNull ProgressBar progressLoginWeb,
            @NonNull TextView tvLoginWebHint,
            @NonNull WebView webViewLogin) {
        this.rootView = rootView;
        this.btnLoginWebBack = btnLoginWebBack;
        this.btnLoginWebReload = btnLoginWebReload;
        this.progressLoginWeb = progressLoginWeb;
        this.tvLoginWebHint = tvLoginWebHint;
        this.webViewLogin = webViewLogin;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityUltraQueryLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent means default layout params and no attachment; the caller attaches getRoot()
        // itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityUltraQueryLoginBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attach false returns the layout's own root rather than parent, which is
        // the view bind must search; parent only supplies layout params here.
        View root = inflater.inflate(R.layout.activity_ultra_query_login, parent, false);
        // If attachToParent is true while parent is null, addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityUltraQueryLoginBinding bind(@NonNull View rootView) {
        // Shared id holder so each thrown message reports the lookup that failed, e.g. a missing
        // progress bar reports the resource name for progressLoginWeb.
        int id;

        id = R.id.btnLoginWebBack;
        TextView btnLoginWebBack = ViewBindings.findChildViewById(rootView, id);
        if (btnLoginWebBack == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.btnLoginWebReload;
        TextView btnLoginWebReload = ViewBindings.findChildViewById(rootView, id);
        if (btnLoginWebReload == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.progressLoginWeb;
        ProgressBar progressLoginWeb = ViewBindings.findChildViewById(rootView, id);
        if (progressLoginWeb == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvLoginWebHint;
        TextView tvLoginWebHint = ViewBindings.findChildViewById(rootView, id);
        if (tvLoginWebHint == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.webViewLogin;
        // findChildViewById is generic and takes its type from this variable, so a view with this
        // id that is not a WebView throws ClassCastException at this assignment instead of
        // yielding null.
        WebView webViewLogin = ViewBindings.findChildViewById(rootView, id);
        if (webViewLogin == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // rootView is cast only here; a non-LinearLayout root is rejected only after all five
        // views were found.
        return new ActivityUltraQueryLoginBinding(
                (LinearLayout) rootView,
                btnLoginWebBack,
                btnLoginWebReload,
                progressLoginWeb,
                tvLoginWebHint,
                webViewLogin
        );
    }
}
