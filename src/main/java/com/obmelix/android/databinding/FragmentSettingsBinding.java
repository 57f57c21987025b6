/*
 * Gives typed access to the views of the settings screen layout so callers can reach each one
 * without repeated lookups. An instance comes from inflate, which builds
 * R.layout.fragment_settings and hands the new root to bind, or from bind called directly on a
 * root inflated elsewhere. bind looks up twenty-six child views by ID in a fixed order and throws
 * at the first one that is absent, naming that ID. Only when every lookup succeeds does it call
 * the private constructor, which stores the root and each view in final fields.
 */
package com.obmelix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.obmelix.android.R;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type is narrowed to ScrollView, so
   * callers get the concrete root type without a cast.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Typed as LinearLayout, not as a button. bind assigns the lookup result to this type, so a
   * layout that gave btn_check_update to another view class would fail there with a
   * ClassCastException, not with the missing-view error.
   */
  @NonNull
  public final LinearLayout btnCheckUpdate;

  /**
   * Unlike the LinearLayout rows around it, this is a MaterialButton, so the layout must give
   * btn_logout to that class or a subclass.
   */
  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final LinearLayout btnOpenApiLogs;

  @NonNull
  public final LinearLayout btnOpenLegacyMain;

  @NonNull
  public final MaterialButton btnOpenLoginWeb;

  @NonNull
  public final LinearLayout btnOpenPrintTemplates;

  @NonNull
  public final LinearLayout btnOpenPrinterManager;

  @NonNull
  public final LinearLayout btnOpenPrivacyPolicy;

  @NonNull
  public final LinearLayout btnOpenSiteSettings;

  @NonNull
  public final LinearLayout btnOpenUserAgreement;

  /**
   * bind requires both this image view and tvSettingsAvatar, and nothing here sets the visibility
   * of either, so which one shows is left to the caller and the layout.
   */
  @NonNull
  public final ShapeableImageView ivSettingsAvatar;

  @NonNull
  public final LinearLayout layoutSettingsAccountHeader;

  @NonNull
  public final ProgressBar progressSettingsAccount;

  @NonNull
  public final MaterialSwitch switchAutoPrint;

  @NonNull
  public final MaterialSwitch switchAutoQuery;

  @NonNull
  public final TextView tvSettingsAccountMeta;

  @NonNull
  public final TextView tvSettingsAccountName;

  @NonNull
  public final TextView tvSettingsAvatar;

  @NonNull
  public final TextView tvSettingsLoginStatus;

  @NonNull
  public final TextView tvSettingsPrinterSummary;

  @NonNull
  public final TextView tvSettingsSiteSummary;

  @NonNull
  public final TextView tvSettingsTemplateSummary;

  @NonNull
  public final TextView tvSettingsVersionSummary;

  /**
   * The three plain View fields accept any view class, so their lookups fail only when the ID is
   * absent, never because of the view's type.
   */
  @NonNull
  public final View viewApiLogsDivider;

  @NonNull
  public final View viewDevDivider;

  @NonNull
  public final View viewSettingsLoginDot;

  private FragmentSettingsBinding(@NonNull ScrollView rootView, @NonNull LinearLayout btnCheckUpdate,
      @NonNull MaterialButton btnLogout, @NonNull LinearLayout btnOpenApiLogs,
      @NonNull LinearLayout btnOpenLegacyMain, @NonNull MaterialButton btnOpenLoginWeb,
      @NonNull LinearLayout btnOpenPrintTemplates, @NonNull LinearLayout btnOpenPrinterManager,
      @NonNull LinearLayout btnOpenPrivacyPolicy, @NonNull LinearLayout btnOpenSiteSettings,
      @NonNull LinearLayout btnOpenUserAgreement, @NonNull ShapeableImageView ivSettingsAvatar,
      @NonNull LinearLayout layoutSettingsAccountHeader,
      @NonNull ProgressBar progressSettingsAccount, @NonNull MaterialSwitch switchAutoPrint,
      @NonNull MaterialSwitch switchAutoQuery, @NonNull TextView tvSettingsAccountMeta,
      @NonNull TextView tvSettingsAccountName, @NonNull TextView tvSettingsAvatar,
      @NonNull TextView tvSettingsLoginStatus, @NonNull TextView tvSettingsPrinterSummary,
      @NonNull TextView tvSettingsSiteSummary, @NonNull TextView tvSettingsTemplateSummary,
      @NonNull TextView tvSettingsVersionSummary, @NonNull View viewApiLogsDivider,
      @NonNull View viewDevDivider, @NonNull View viewSettingsLoginDot) {
    this.rootView = rootView;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnLogout = btnLogout;
    this.btnOpenApiLogs = btnOpenApiLogs;
    this.btnOpenLegacyMain = btnOpenLegacyMain;
    this.btnOpenLoginWeb = btnOpenLoginWeb;
    this.btnOpenPrintTemplates = btnOpenPrintTemplates;
    this.btnOpenPrinterManager = btnOpenPrinterManager;
    this.btnOpenPrivacyPolicy = btnOpenPrivacyPolicy;
    this.btnOpenSiteSettings = btnOpenSiteSettings;
    this.btnOpenUserAgreement = btnOpenUserAgreement;
    this.ivSettingsAvatar = ivSettingsAvatar;
    this.layoutSettingsAccountHeader = layoutSettingsAccountHeader;
    this.progressSettingsAccount = progressSettingsAccount;
    this.switchAutoPrint = switchAutoPrint;
    this.switchAutoQuery = switchAutoQuery;
    this.tvSettingsAccountMeta = tvSettingsAccountMeta;
    this.tvSettingsAccountName = tvSettingsAccountName;
    this.tvSettingsAvatar = tvSettingsAvatar;
    this.tvSettingsLoginStatus = tvSettingsLoginStatus;
    this.tvSettingsPrinterSummary = tvSettingsPrinterSummary;
    this.tvSettingsSiteSummary = tvSettingsSiteSummary;
    this.tvSettingsTemplateSummary = tvSettingsTemplateSummary;
    this.tvSettingsVersionSummary = tvSettingsVersionSummary;
    this.viewApiLogsDivider = viewApiLogsDivider;
    this.viewDevDivider = viewDevDivider;
    this.viewSettingsLoginDot = viewSettingsLoginDot;
  }

  /**
   * Overrides ViewBinding.getRoot with a narrower return type and returns the same object that
   * bind received.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false). With no parent, the root's layout_ attributes have
   * nothing to resolve against, and the result is left unattached for the caller to add.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, because it is used directly for addView.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching, so it returns the layout's own root rather
    // than parent, and bind below always gets that root. A non-null parent still supplies the
    // root's layout params.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing view throws from bind. If attachToParent was true, the root has already been added
    // to parent by that point.
    return bind(root);
  }

  /**
   * Accepts a root inflated from any source. It requires only that the IDs below exist among the
   * root's descendants and that the root itself is a ScrollView.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first, so a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this block with id still holding the ID just tried. The only
    // other exit is the return, so falling past the block always means a view was missing.
    missingId: {
      // Lookups run in this order, so when several views are absent only the first is reported.
      // For example, with both btn_logout and switch_auto_print missing, the btn_logout check
      // breaks first and the message names it.
      id = R.id.btn_check_update;
      // ViewBindings.findChildViewById searches the root's children and their descendants, not the
      // root itself, and returns null when no view has the ID.
      LinearLayout btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btn_logout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btn_open_api_logs;
      LinearLayout btnOpenApiLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenApiLogs == null) {
        break missingId;
      }

      id = R.id.btn_open_legacy_main;
      LinearLayout btnOpenLegacyMain = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenLegacyMain == null) {
        break missingId;
      }

      id = R.id.btn_open_login_web;
      MaterialButton btnOpenLoginWeb = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenLoginWeb == null) {
        break missingId;
      }

      id = R.id.btn_open_print_templates;
      LinearLayout btnOpenPrintTemplates = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenPrintTemplates == null) {
        break missingId;
      }

      id = R.id.btn_open_printer_manager;
      LinearLayout btnOpenPrinterManager = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenPrinterManager == null) {
        break missingId;
      }

      id = R.id.btn_open_privacy_policy;
      LinearLayout btnOpenPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.btn_open_site_settings;
      LinearLayout btnOpenSiteSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenSiteSettings == null) {
        break missingId;
      }

      id = R.id.btn_open_user_agreement;
      LinearLayout btnOpenUserAgreement = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenUserAgreement == null) {
        break missingId;
      }

      id = R.id.iv_settings_avatar;
      ShapeableImageView ivSettingsAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivSettingsAvatar == null) {
        break missingId;
      }

      id = R.id.layout_settings_account_header;
      LinearLayout layoutSettingsAccountHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutSettingsAccountHeader == null) {
        break missingId;
      }

      id = R.id.progress_settings_account;
      ProgressBar progressSettingsAccount = ViewBindings.findChildViewById(rootView, id);
      if (progressSettingsAccount == null) {
        break missingId;
      }

      id = R.id.switch_auto_print;
      MaterialSwitch switchAutoPrint = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoPrint == null) {
        break missingId;
      }

      id = R.id.switch_auto_query;
      MaterialSwitch switchAutoQuery = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoQuery == null) {
        break missingId;
      }

      id = R.id.tv_settings_account_meta;
      TextView tvSettingsAccountMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingsAccountMeta == null) {
        break missingId;
      }

      id = R.id.tv_settings_account_name;
      TextView tvSettingsAccountName = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingsAccountName == null) {
        break missingId;
      }

      id = R.id.tv_settings_avatar;
      TextView tvSettingsAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingsAvatar == null) {
        break missingId;
      }

      id = R.id.tv_settings_login_status;
      TextView tvSettingsLoginStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingsLoginStatus == null) {
        break missingId;
      }

      id = R.id.tv_settings_printer_summary;
      TextView tvSettingsPrinterSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingsPrinterSummary == null) {
        break missingId;
      }

      id = R.id.tv_settings_site_summary;
      TextView tvSettingsSiteSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingsSiteSummary == null) {
        break missingId;
      }

      id = R.id.tv_settings_template_summary;
      TextView tvSettingsTemplateSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingsTemplateSummary == null) {
        break missingId;
      }

      id = R.id.tv_settings_version_summary;
      TextView tvSettingsVersionSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingsVersionSummary == null) {
        break missingId;
      }

      id = R.id.view_api_logs_divider;
      View viewApiLogsDivider = ViewBindings.findChildViewById(rootView, id);
      if (viewApiLogsDivider == null) {
        break missingId;
      }

      id = R.id.view_dev_divider;
      View viewDevDivider = ViewBindings.findChildViewById(rootView, id);
      if (viewDevDivider == null) {
        break missingId;
      }

      id = R.id.view_settings_login_dot;
      View viewSettingsLoginDot = ViewBindings.findChildViewById(rootView, id);
      if (viewSettingsLoginDot == null) {
        break missingId;
      }

      // The ScrollView cast happens only here, after every lookup has passed. A root of another
      // type that has all the IDs therefore throws ClassCastException instead of the missing-view
      // error.
      return new FragmentSettingsBinding((ScrollView) rootView, btnCheckUpdate, btnLogout,
          btnOpenApiLogs, btnOpenLegacyMain, btnOpenLoginWeb, btnOpenPrintTemplates,
          btnOpenPrinterManager, btnOpenPrivacyPolicy, btnOpenSiteSettings, btnOpenUserAgreement,
          ivSettingsAvatar, layoutSettingsAccountHeader, progressSettingsAccount, switchAutoPrint,
          switchAutoQuery, tvSettingsAccountMeta, tvSettingsAccountName, tvSettingsAvatar,
          tvSettingsLoginStatus, tvSettingsPrinterSummary, tvSettingsSiteSummary,
          tvSettingsTemplateSummary, tvSettingsVersionSummary, viewApiLogsDivider, viewDevDivider,
          viewSettingsLoginDot);
    }
    // Reached only through a break. getResourceName turns id into a full package:type/entry name,
    // so the message identifies which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws an unchecked NullPointerException, so callers of bind and inflate need no try block,
    // and a mismatched layout surfaces at bind time unless the exception is caught.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
