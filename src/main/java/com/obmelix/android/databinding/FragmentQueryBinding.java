/*
 * Connects the query screen's layout, R.layout.fragment_query, to typed view references so callers
 * can reach its buttons, text views, cards, switch and progress bar without their own id lookups.
 * Control runs from either inflate overload into bind, which looks up every child id in a fixed
 * order and then hands the views to the private constructor. If any lookup comes back null, bind
 * throws instead of building a binding, so an instance always holds a full set of non-null views.
 * All fields are final and set once, so the binding cannot change after it is made.
 */
package com.obmelix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.obmelix.android.R;

/**
 * Instances come only from bind, because the constructor is private; both inflate overloads end in
 * bind.
 */
public final class FragmentQueryBinding implements ViewBinding {
  /**
   * Holds the same object passed to bind, cast to ConstraintLayout; getRoot returns it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field is non-null once constructed, because bind stops with an exception before
   * calling the constructor if any lookup returns null.
   */
  @NonNull
  public final MaterialButton btnPrintLabel;

  /**
   * Typed as TextView rather than a button class, so callers get only TextView methods such as
   * click listeners and text, even though the name starts with btn.
   */
  @NonNull
  public final TextView btnQueryOpenPrinterManager;

  @NonNull
  public final TextView btnQueryOpenTemplateSettings;

  @NonNull
  public final TextView btnScanIdentifier;

  @NonNull
  public final TextView btnSelectAllServices;

  @NonNull
  public final MaterialButton btnSubmitQuery;

  @NonNull
  public final MaterialCardView cardConsolidatedResults;

  @NonNull
  public final MaterialCardView cardPrintPreviewLabel;

  @NonNull
  public final TextInputEditText etQueryIdentifier;

  @NonNull
  public final ImageView ivPrintPreview;

  @NonNull
  public final LinearLayout layoutConsolidatedResults;

  @NonNull
  public final FrameLayout layoutPrintPreviewCard;

  @NonNull
  public final LinearLayout layoutPrintPreviewSection;

  @NonNull
  public final LinearLayout layoutQueryDeviceEntry;

  @NonNull
  public final TextInputLayout layoutQueryIdentifier;

  @NonNull
  public final LinearLayout layoutQueryResults;

  @NonNull
  public final LinearLayout layoutQueryServices;

  @NonNull
  public final ProgressBar progressSubmitQuery;

  @NonNull
  public final MaterialSwitch switchQueryAuto;

  @NonNull
  public final TextView tvPrintPreviewMeta;

  @NonNull
  public final TextView tvPrintPreviewUnavailable;

  @NonNull
  public final TextView tvQueryDeviceMeta;

  @NonNull
  public final TextView tvQueryDeviceName;

  @NonNull
  public final TextView tvQueryEmptyState;

  @NonNull
  public final TextView tvQueryLogCopy;

  @NonNull
  public final TextView tvQueryOpenLocalReportHint;

  @NonNull
  public final TextView tvQueryResultCopy;

  @NonNull
  public final TextView tvQueryResultToggle;

  /**
   * Arguments are taken in the same order bind passes them; many are TextView, so swapping two of
   * them would still compile but would wire fields to the wrong views.
   */
  private FragmentQueryBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnPrintLabel, @NonNull TextView btnQueryOpenPrinterManager,
      @NonNull TextView btnQueryOpenTemplateSettings, @NonNull TextView btnScanIdentifier,
      @NonNull TextView btnSelectAllServices, @NonNull MaterialButton btnSubmitQuery,
      @NonNull MaterialCardView cardConsolidatedResults,
      @NonNull MaterialCardView cardPrintPreviewLabel, @NonNull TextInputEditText etQueryIdentifier,
      @NonNull ImageView ivPrintPreview, @NonNull LinearLayout layoutConsolidatedResults,
      @NonNull FrameLayout layoutPrintPreviewCard, @NonNull LinearLayout layoutPrintPreviewSection,
      @NonNull LinearLayout layoutQueryDeviceEntry, @NonNull TextInputLayout layoutQueryIdentifier,
      @NonNull LinearLayout layoutQueryResults, @NonNull LinearLayout layoutQueryServices,
      @NonNull ProgressBar progressSubmitQuery, @NonNull MaterialSwitch switchQueryAuto,
      @NonNull TextView tvPrintPreviewMeta, @NonNull TextView tvPrintPreviewUnavailable,
      @NonNull TextView tvQueryDeviceMeta, @NonNull TextView tvQueryDeviceName,
      @NonNull TextView tvQueryEmptyState, @NonNull TextView tvQueryLogCopy,
      @NonNull TextView tvQueryOpenLocalReportHint, @NonNull TextView tvQueryResultCopy,
      @NonNull TextView tvQueryResultToggle) {
    this.rootView = rootView;
    this.btnPrintLabel = btnPrintLabel;
    this.btnQueryOpenPrinterManager = btnQueryOpenPrinterManager;
    this.btnQueryOpenTemplateSettings = btnQueryOpenTemplateSettings;
    this.btnScanIdentifier = btnScanIdentifier;
    this.btnSelectAllServices = btnSelectAllServices;
    this.btnSubmitQuery = btnSubmitQuery;
    this.cardConsolidatedResults = cardConsolidatedResults;
    this.cardPrintPreviewLabel = cardPrintPreviewLabel;
    this.etQueryIdentifier = etQueryIdentifier;
    this.ivPrintPreview = ivPrintPreview;
    this.layoutConsolidatedResults = layoutConsolidatedResults;
    this.layoutPrintPreviewCard = layoutPrintPreviewCard;
    this.layoutPrintPreviewSection = layoutPrintPreviewSection;
    this.layoutQueryDeviceEntry = layoutQueryDeviceEntry;
    this.layoutQueryIdentifier = layoutQueryIdentifier;
    this.layoutQueryResults = layoutQueryResults;
    this.layoutQueryServices = layoutQueryServices;
    this.progressSubmitQuery = progressSubmitQuery;
    this.switchQueryAuto = switchQueryAuto;
    this.tvPrintPreviewMeta = tvPrintPreviewMeta;
    this.tvPrintPreviewUnavailable = tvPrintPreviewUnavailable;
    this.tvQueryDeviceMeta = tvQueryDeviceMeta;
    this.tvQueryDeviceName = tvQueryDeviceName;
    this.tvQueryEmptyState = tvQueryEmptyState;
    this.tvQueryLogCopy = tvQueryLogCopy;
    this.tvQueryOpenLocalReportHint = tvQueryOpenLocalReportHint;
    this.tvQueryResultCopy = tvQueryResultCopy;
    this.tvQueryResultToggle = tvQueryResultToggle;
  }

  /**
   * Narrows ViewBinding's View return type to ConstraintLayout, so callers can use layout-specific
   * methods without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent the inflater has no container to build layout params from, so the root's
   * layout_ attributes are not applied until the view is added somewhere.
   */
  @NonNull
  public static FragmentQueryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, is used only for layout params during inflation and for the optional
   * addView; attachToParent true requires a non-null parent.
   */
  @NonNull
  public static FragmentQueryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so inflate returns the layout's own root; with true it would return the
    // parent, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.fragment_query, parent, false);
    // Adding here rather than inside inflate keeps the returned root as the layout root; a null
    // parent with attachToParent true throws NullPointerException on addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already inflated view, such as a fragment's existing view, as long as it is a
   * ConstraintLayout containing all 28 child ids; it has no side effects on the views.
   */
  @NonNull
  public static FragmentQueryBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id kept for the error message.
    int id;
    // Lookups run in field order, and the first null ends the block, so only the earliest missing
    // id is reported; if both iv_print_preview and tv_query_log_copy were missing, the message
    // would name iv_print_preview.
    missingId: {
      // id is updated before each lookup, so at every break it holds the id of the view that was
      // just not found.
      id = R.id.btn_print_label;
      // The lookup's generic return is cast to the local's type at assignment, so a view with this
      // id but a different class throws ClassCastException rather than breaking out.
      MaterialButton btnPrintLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnPrintLabel == null) {
        break missingId;
      }

      id = R.id.btn_query_open_printer_manager;
      TextView btnQueryOpenPrinterManager = ViewBindings.findChildViewById(rootView, id);
      if (btnQueryOpenPrinterManager == null) {
        break missingId;
      }

      id = R.id.btn_query_open_template_settings;
      TextView btnQueryOpenTemplateSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnQueryOpenTemplateSettings == null) {
        break missingId;
      }

      id = R.id.btn_scan_identifier;
      TextView btnScanIdentifier = ViewBindings.findChildViewById(rootView, id);
      if (btnScanIdentifier == null) {
        break missingId;
      }

      id = R.id.btn_select_all_services;
      TextView btnSelectAllServices = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAllServices == null) {
        break missingId;
      }

      id = R.id.btn_submit_query;
      MaterialButton btnSubmitQuery = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitQuery == null) {
        break missingId;
      }

      id = R.id.card_consolidated_results;
      MaterialCardView cardConsolidatedResults = ViewBindings.findChildViewById(rootView, id);
      if (cardConsolidatedResults == null) {
        break missingId;
      }

      id = R.id.card_print_preview_label;
      MaterialCardView cardPrintPreviewLabel = ViewBindings.findChildViewById(rootView, id);
      if (cardPrintPreviewLabel == null) {
        break missingId;
      }

      // A TextInputEditText is required here; a plain EditText carrying this id would fail the
      // cast at this assignment.
      id = R.id.et_query_identifier;
      TextInputEditText etQueryIdentifier = ViewBindings.findChildViewById(rootView, id);
      if (etQueryIdentifier == null) {
        break missingId;
      }

      id = R.id.iv_print_preview;
      ImageView ivPrintPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivPrintPreview == null) {
        break missingId;
      }

      id = R.id.layout_consolidated_results;
      LinearLayout layoutConsolidatedResults = ViewBindings.findChildViewById(rootView, id);
      if (layoutConsolidatedResults == null) {
        break missingId;
      }

      id = R.id.layout_print_preview_card;
      FrameLayout layoutPrintPreviewCard = ViewBindings.findChildViewById(rootView, id);
      if (layoutPrintPreviewCard == null) {
        break missingId;
      }

      id = R.id.layout_print_preview_section;
      LinearLayout layoutPrintPreviewSection = ViewBindings.findChildViewById(rootView, id);
      if (layoutPrintPreviewSection == null) {
        break missingId;
      }

      id = R.id.layout_query_device_entry;
      LinearLayout layoutQueryDeviceEntry = ViewBindings.findChildViewById(rootView, id);
      if (layoutQueryDeviceEntry == null) {
        break missingId;
      }

      id = R.id.layout_query_identifier;
      // Both this TextInputLayout and the edit text above are looked up by their own ids, so
      // moving either one in the XML needs no change here as long as its id stays the same.
      TextInputLayout layoutQueryIdentifier = ViewBindings.findChildViewById(rootView, id);
      if (layoutQueryIdentifier == null) {
        break missingId;
      }

      id = R.id.layout_query_results;
      LinearLayout layoutQueryResults = ViewBindings.findChildViewById(rootView, id);
      if (layoutQueryResults == null) {
        break missingId;
      }

      id = R.id.layout_query_services;
      LinearLayout layoutQueryServices = ViewBindings.findChildViewById(rootView, id);
      if (layoutQueryServices == null) {
        break missingId;
      }

      id = R.id.progress_submit_query;
      ProgressBar progressSubmitQuery = ViewBindings.findChildViewById(rootView, id);
      if (progressSubmitQuery == null) {
        break missingId;
      }

      // A MaterialSwitch is required; a platform Switch or SwitchCompat with this id would fail
      // the cast at this assignment.
      id = R.id.switch_query_auto;
      MaterialSwitch switchQueryAuto = ViewBindings.findChildViewById(rootView, id);
      if (switchQueryAuto == null) {
        break missingId;
      }

      id = R.id.tv_print_preview_meta;
      TextView tvPrintPreviewMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvPrintPreviewMeta == null) {
        break missingId;
      }

      id = R.id.tv_print_preview_unavailable;
      TextView tvPrintPreviewUnavailable = ViewBindings.findChildViewById(rootView, id);
      if (tvPrintPreviewUnavailable == null) {
        break missingId;
      }

      id = R.id.tv_query_device_meta;
      TextView tvQueryDeviceMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvQueryDeviceMeta == null) {
        break missingId;
      }

      id = R.id.tv_query_device_name;
      TextView tvQueryDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvQueryDeviceName == null) {
        break missingId;
      }

      id = R.id.tv_query_empty_state;
      TextView tvQueryEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (tvQueryEmptyState == null) {
        break missingId;
      }

      id = R.id.tv_query_log_copy;
      TextView tvQueryLogCopy = ViewBindings.findChildViewById(rootView, id);
      if (tvQueryLogCopy == null) {
        break missingId;
      }

      id = R.id.tv_query_open_local_report_hint;
      TextView tvQueryOpenLocalReportHint = ViewBindings.findChildViewById(rootView, id);
      if (tvQueryOpenLocalReportHint == null) {
        break missingId;
      }

      id = R.id.tv_query_result_copy;
      TextView tvQueryResultCopy = ViewBindings.findChildViewById(rootView, id);
      if (tvQueryResultCopy == null) {
        break missingId;
      }

      // This is the last lookup, so reaching the line after its check means every id resolved to a
      // non-null view.
      id = R.id.tv_query_result_toggle;
      TextView tvQueryResultToggle = ViewBindings.findChildViewById(rootView, id);
      if (tvQueryResultToggle == null) {
        break missingId;
      }

      // The ConstraintLayout cast happens only after every lookup has succeeded, so a root of
      // another class fails here with ClassCastException, not with the missing-view message.
      return new FragmentQueryBinding((ConstraintLayout) rootView, btnPrintLabel,
          btnQueryOpenPrinterManager, btnQueryOpenTemplateSettings, btnScanIdentifier,
          btnSelectAllServices, btnSubmitQuery, cardConsolidatedResults, cardPrintPreviewLabel,
          etQueryIdentifier, ivPrintPreview, layoutConsolidatedResults, layoutPrintPreviewCard,
          layoutPrintPreviewSection, layoutQueryDeviceEntry, layoutQueryIdentifier,
          layoutQueryResults, layoutQueryServices, progressSubmitQuery, switchQueryAuto,
          tvPrintPreviewMeta, tvPrintPreviewUnavailable, tvQueryDeviceMeta, tvQueryDeviceName,
          tvQueryEmptyState, tvQueryLogCopy, tvQueryOpenLocalReportHint, tvQueryResultCopy,
          tvQueryResultToggle);
    }
    // Reached only through a break; getResourceName turns the numeric id into a readable name of
    // the form package:id/entry, for example package:id/btn_print_label.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is the exception type callers see for a layout that lacks a required
    // view; the message is the fixed prefix followed by the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
