/*
 * Wraps the activity_device_report layout in an object holding typed, non-null references to
 * seventeen named views under a FrameLayout root. Both inflate overloads end in bind, which looks
 * up each id in a fixed order. bind throws a NullPointerException naming the first id it cannot
 * find, or else passes every view to the private constructor. The fields are final, so a binding
 * always refers to the tree it was built from.
 */
package com.obmelix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.obmelix.android.R;

public final class ActivityDeviceReportBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as TextView, so the view under this id may be a TextView or any subclass of it, such as
   * Button.
   */
  @NonNull
  public final TextView btnCustomerReport;

  @NonNull
  public final TextView btnDeviceReportBack;

  @NonNull
  public final TextView btnDeviceReportCopy;

  @NonNull
  public final TextView btnMaintenanceReport;

  @NonNull
  public final MaterialCardView cardDeviceReportRows;

  /**
   * The edit text and its TextInputLayout are looked up separately. Each must carry its own id,
   * and bind does not check that one sits inside the other.
   */
  @NonNull
  public final TextInputEditText etDeviceReportFilter;

  /**
   * The cast to FloatingActionButton happens when the lookup result is assigned. A view of another
   * class under this id throws ClassCastException instead of counting as missing.
   */
  @NonNull
  public final FloatingActionButton fabDeviceReportTop;

  @NonNull
  public final TextInputLayout inputLayoutDeviceReportFilter;

  @NonNull
  public final LinearLayout layoutDeviceReportHeader;

  /**
   * The lookup skips the root view itself, so this FrameLayout is a view below the root and never
   * the root FrameLayout, even if the ids were the same.
   */
  @NonNull
  public final FrameLayout layoutDeviceReportLoading;

  @NonNull
  public final LinearLayout layoutDeviceReportRows;

  @NonNull
  public final ProgressBar progressDeviceReportLoading;

  /**
   * Held separately from the rows it contains. Lookups reach views at any depth, so nesting under
   * the scroll view does not hide the views inside it.
   */
  @NonNull
  public final ScrollView scrollDeviceReport;

  @NonNull
  public final TextView tvDeviceReportFilterCount;

  @NonNull
  public final TextView tvDeviceReportFilterEmpty;

  @NonNull
  public final TextView tvDeviceReportMeta;

  @NonNull
  public final TextView tvDeviceReportTitle;

  /**
   * Parameter order matches the field order and the call at the end of bind. Adjacent parameters
   * often share a type, such as the four leading TextViews, so a swap would compile and silently
   * cross two fields.
   */
  private ActivityDeviceReportBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnCustomerReport, @NonNull TextView btnDeviceReportBack,
      @NonNull TextView btnDeviceReportCopy, @NonNull TextView btnMaintenanceReport,
      @NonNull MaterialCardView cardDeviceReportRows,
      @NonNull TextInputEditText etDeviceReportFilter,
      @NonNull FloatingActionButton fabDeviceReportTop,
      @NonNull TextInputLayout inputLayoutDeviceReportFilter,
      @NonNull LinearLayout layoutDeviceReportHeader,
      @NonNull FrameLayout layoutDeviceReportLoading, @NonNull LinearLayout layoutDeviceReportRows,
      @NonNull ProgressBar progressDeviceReportLoading, @NonNull ScrollView scrollDeviceReport,
      @NonNull TextView tvDeviceReportFilterCount, @NonNull TextView tvDeviceReportFilterEmpty,
      @NonNull TextView tvDeviceReportMeta, @NonNull TextView tvDeviceReportTitle) {
    this.rootView = rootView;
    this.btnCustomerReport = btnCustomerReport;
    this.btnDeviceReportBack = btnDeviceReportBack;
    this.btnDeviceReportCopy = btnDeviceReportCopy;
    this.btnMaintenanceReport = btnMaintenanceReport;
    this.cardDeviceReportRows = cardDeviceReportRows;
    this.etDeviceReportFilter = etDeviceReportFilter;
    this.fabDeviceReportTop = fabDeviceReportTop;
    this.inputLayoutDeviceReportFilter = inputLayoutDeviceReportFilter;
    this.layoutDeviceReportHeader = layoutDeviceReportHeader;
    this.layoutDeviceReportLoading = layoutDeviceReportLoading;
    this.layoutDeviceReportRows = layoutDeviceReportRows;
    this.progressDeviceReportLoading = progressDeviceReportLoading;
    this.scrollDeviceReport = scrollDeviceReport;
    this.tvDeviceReportFilterCount = tvDeviceReportFilterCount;
    this.tvDeviceReportFilterEmpty = tvDeviceReportFilterEmpty;
    this.tvDeviceReportMeta = tvDeviceReportMeta;
    this.tvDeviceReportTitle = tvDeviceReportTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceReportBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so that attachment is controlled by the flag. Passing the parent
    // still lets the inflater give the root matching layout params. A true flag with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.activity_device_report, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceReportBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Each step sets id before its lookup, so a break leaves id at the first missing view. For
    // example, if only tv_device_report_meta is absent, the fifteen lookups before it succeed, the
    // break skips the return, and the message names tv_device_report_meta.
    missingId: {
      id = R.id.btn_customer_report;
      TextView btnCustomerReport = ViewBindings.findChildViewById(rootView, id);
      if (btnCustomerReport == null) {
        break missingId;
      }

      id = R.id.btn_device_report_back;
      TextView btnDeviceReportBack = ViewBindings.findChildViewById(rootView, id);
      if (btnDeviceReportBack == null) {
        break missingId;
      }

      id = R.id.btn_device_report_copy;
      TextView btnDeviceReportCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnDeviceReportCopy == null) {
        break missingId;
      }

      id = R.id.btn_maintenance_report;
      TextView btnMaintenanceReport = ViewBindings.findChildViewById(rootView, id);
      if (btnMaintenanceReport == null) {
        break missingId;
      }

      id = R.id.card_device_report_rows;
      MaterialCardView cardDeviceReportRows = ViewBindings.findChildViewById(rootView, id);
      if (cardDeviceReportRows == null) {
        break missingId;
      }

      id = R.id.et_device_report_filter;
      TextInputEditText etDeviceReportFilter = ViewBindings.findChildViewById(rootView, id);
      if (etDeviceReportFilter == null) {
        break missingId;
      }

      id = R.id.fab_device_report_top;
      FloatingActionButton fabDeviceReportTop = ViewBindings.findChildViewById(rootView, id);
      if (fabDeviceReportTop == null) {
        break missingId;
      }

      id = R.id.input_layout_device_report_filter;
      TextInputLayout inputLayoutDeviceReportFilter = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutDeviceReportFilter == null) {
        break missingId;
      }

      id = R.id.layout_device_report_header;
      LinearLayout layoutDeviceReportHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutDeviceReportHeader == null) {
        break missingId;
      }

      id = R.id.layout_device_report_loading;
      FrameLayout layoutDeviceReportLoading = ViewBindings.findChildViewById(rootView, id);
      if (layoutDeviceReportLoading == null) {
        break missingId;
      }

      id = R.id.layout_device_report_rows;
      LinearLayout layoutDeviceReportRows = ViewBindings.findChildViewById(rootView, id);
      if (layoutDeviceReportRows == null) {
        break missingId;
      }

      id = R.id.progress_device_report_loading;
      ProgressBar progressDeviceReportLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressDeviceReportLoading == null) {
        break missingId;
      }

      id = R.id.scroll_device_report;
      ScrollView scrollDeviceReport = ViewBindings.findChildViewById(rootView, id);
      if (scrollDeviceReport == null) {
        break missingId;
      }

      id = R.id.tv_device_report_filter_count;
      TextView tvDeviceReportFilterCount = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceReportFilterCount == null) {
        break missingId;
      }

      id = R.id.tv_device_report_filter_empty;
      TextView tvDeviceReportFilterEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceReportFilterEmpty == null) {
        break missingId;
      }

      id = R.id.tv_device_report_meta;
      TextView tvDeviceReportMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceReportMeta == null) {
        break missingId;
      }

      id = R.id.tv_device_report_title;
      TextView tvDeviceReportTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceReportTitle == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups are non-null. The root must also be a FrameLayout
      // for this cast to succeed.
      return new ActivityDeviceReportBinding((FrameLayout) rootView, btnCustomerReport,
          btnDeviceReportBack, btnDeviceReportCopy, btnMaintenanceReport, cardDeviceReportRows,
          etDeviceReportFilter, fabDeviceReportTop, inputLayoutDeviceReportFilter,
          layoutDeviceReportHeader, layoutDeviceReportLoading, layoutDeviceReportRows,
          progressDeviceReportLoading, scrollDeviceReport, tvDeviceReportFilterCount,
          tvDeviceReportFilterEmpty, tvDeviceReportMeta, tvDeviceReportTitle);
    }
    // The string variable shares its name with the block label, which Java allows because labels
    // and variables are kept apart. It holds the resource name of the id left from the failed
    // lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
