/*
 * Holds typed references to the site settings layout: a back TextView, two MaterialButtons, a
 * TextInputEditText and two TextViews under a LinearLayout root. inflate builds the tree from the
 * layout resource and passes it to bind. bind checks the six ids in a fixed order and builds the
 * binding only if all are present. Because the constructor is private, every instance has six
 * non-null views, and getRoot returns the top LinearLayout.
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
import com.google.android.material.textfield.TextInputEditText;
import com.obmelix.android.R;

/**
 * Stores references only. It never reads, sets or listens to any view, so all behaviour lives in
 * the code that uses it.
 */
public final class ActivitySiteSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnSiteSettingsBack;

  @NonNull
  public final MaterialButton btnSiteSyncServices;

  @NonNull
  public final MaterialButton btnSiteValidate;

  @NonNull
  public final TextInputEditText etSiteDomain;

  @NonNull
  public final TextView tvSiteCurrentDomain;

  @NonNull
  public final TextView tvSiteServiceSummary;

  private ActivitySiteSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnSiteSettingsBack, @NonNull MaterialButton btnSiteSyncServices,
      @NonNull MaterialButton btnSiteValidate, @NonNull TextInputEditText etSiteDomain,
      @NonNull TextView tvSiteCurrentDomain, @NonNull TextView tvSiteServiceSummary) {
    this.rootView = rootView;
    this.btnSiteSettingsBack = btnSiteSettingsBack;
    this.btnSiteSyncServices = btnSiteSyncServices;
    this.btnSiteValidate = btnSiteValidate;
    this.etSiteDomain = etSiteDomain;
    this.tvSiteCurrentDomain = tvSiteCurrentDomain;
    this.tvSiteServiceSummary = tvSiteServiceSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySiteSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySiteSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and adding the root by hand keeps the parent's layout params
    // while leaving attachment to the flag. When the flag is true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_site_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySiteSettingsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view for the error message.
    int id;
    missingId: {
      id = R.id.btn_site_settings_back;
      // Typed TextView while the two following btn ids are MaterialButton, so code using this
      // field gets only TextView methods.
      TextView btnSiteSettingsBack = ViewBindings.findChildViewById(rootView, id);
      if (btnSiteSettingsBack == null) {
        break missingId;
      }

      id = R.id.btn_site_sync_services;
      MaterialButton btnSiteSyncServices = ViewBindings.findChildViewById(rootView, id);
      if (btnSiteSyncServices == null) {
        break missingId;
      }

      id = R.id.btn_site_validate;
      MaterialButton btnSiteValidate = ViewBindings.findChildViewById(rootView, id);
      if (btnSiteValidate == null) {
        break missingId;
      }

      id = R.id.et_site_domain;
      // The assignment casts to TextInputEditText. A plain EditText with this id would throw
      // ClassCastException here instead of reaching the missing-view message.
      TextInputEditText etSiteDomain = ViewBindings.findChildViewById(rootView, id);
      if (etSiteDomain == null) {
        break missingId;
      }

      id = R.id.tv_site_current_domain;
      TextView tvSiteCurrentDomain = ViewBindings.findChildViewById(rootView, id);
      if (tvSiteCurrentDomain == null) {
        break missingId;
      }

      id = R.id.tv_site_service_summary;
      TextView tvSiteServiceSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvSiteServiceSummary == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all six lookups succeed, so a wrong root class
      // is reported after any missing child.
      return new ActivitySiteSettingsBinding((LinearLayout) rootView, btnSiteSettingsBack,
          btnSiteSyncServices, btnSiteValidate, etSiteDomain, tvSiteCurrentDomain,
          tvSiteServiceSummary);
    }
    // getResourceName gives the id in package:type/entry form. For example, a layout lacking only
    // et_site_domain passes three lookups and then throws with id/et_site_domain in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
