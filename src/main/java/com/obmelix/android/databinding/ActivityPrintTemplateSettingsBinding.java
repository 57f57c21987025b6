/*
 * Holds typed references to the views of the print template settings layout, so callers can reach
 * them without looking up ids. Either inflate overload builds the view tree and passes it to bind.
 * bind finds each required child by id in a fixed order, then calls the private constructor, and
 * it can also be called alone on a tree inflated elsewhere. A binding exists only once every child
 * has been found, so its public fields are never null. getRoot returns the top LinearLayout, which
 * the caller sets as content or adds to a parent.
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

import com.google.android.material.button.MaterialButton;
import com.obmelix.android.R;

/**
 * All fields are final and are set once by the private constructor. Only bind reaches that
 * constructor, so no instance can hold a missing view.
 */
public final class ActivityPrintTemplateSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnPrintTemplateBack;

  @NonNull
  public final MaterialButton btnTemplateSettingsRefresh;

  @NonNull
  public final LinearLayout layoutTemplateSettingsItems;

  @NonNull
  public final TextView tvTemplateSettingsCurrent;

  @NonNull
  public final TextView tvTemplateSettingsHint;

  private ActivityPrintTemplateSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnPrintTemplateBack, @NonNull MaterialButton btnTemplateSettingsRefresh,
      @NonNull LinearLayout layoutTemplateSettingsItems, @NonNull TextView tvTemplateSettingsCurrent,
      @NonNull TextView tvTemplateSettingsHint) {
    this.rootView = rootView;
    this.btnPrintTemplateBack = btnPrintTemplateBack;
    this.btnTemplateSettingsRefresh = btnTemplateSettingsRefresh;
    this.layoutTemplateSettingsItems = layoutTemplateSettingsItems;
    this.tvTemplateSettingsCurrent = tvTemplateSettingsCurrent;
    this.tvTemplateSettingsHint = tvTemplateSettingsHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrintTemplateSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrintTemplateSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater give the root the parent's layout params without
    // attaching it, so attaching is left to the caller's flag. When attachToParent is true, parent
    // must be non-null, because addView is then called on it.
    View root = inflater.inflate(R.layout.activity_print_template_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrintTemplateSettingsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view for the error message.
    int id;
    missingId: {
      id = R.id.btn_print_template_back;
      // findChildViewById is generic, so this assignment casts the found view to TextView. A view
      // with this id but of another class throws ClassCastException here instead of breaking out
      // to the missing-view message.
      TextView btnPrintTemplateBack = ViewBindings.findChildViewById(rootView, id);
      if (btnPrintTemplateBack == null) {
        break missingId;
      }

      id = R.id.btn_template_settings_refresh;
      MaterialButton btnTemplateSettingsRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnTemplateSettingsRefresh == null) {
        break missingId;
      }

      id = R.id.layout_template_settings_items;
      LinearLayout layoutTemplateSettingsItems = ViewBindings.findChildViewById(rootView, id);
      if (layoutTemplateSettingsItems == null) {
        break missingId;
      }

      id = R.id.tv_template_settings_current;
      TextView tvTemplateSettingsCurrent = ViewBindings.findChildViewById(rootView, id);
      if (tvTemplateSettingsCurrent == null) {
        break missingId;
      }

      id = R.id.tv_template_settings_hint;
      TextView tvTemplateSettingsHint = ViewBindings.findChildViewById(rootView, id);
      if (tvTemplateSettingsHint == null) {
        break missingId;
      }

      // The root is cast only after all five children are found. A root that is not a LinearLayout
      // therefore fails with ClassCastException, not with the missing-view message.
      return new ActivityPrintTemplateSettingsBinding((LinearLayout) rootView, btnPrintTemplateBack,
          btnTemplateSettingsRefresh, layoutTemplateSettingsItems, tvTemplateSettingsCurrent,
          tvTemplateSettingsHint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
