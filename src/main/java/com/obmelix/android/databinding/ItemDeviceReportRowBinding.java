/*
 * Gives typed access to one report row: a label, a value, a progress bar and a divider under a
 * LinearLayout root. inflate builds R.layout.item_device_report_row and passes the root to bind.
 * bind looks up the four child views in order, throws naming the first absent ID, and otherwise
 * wraps them together with the root.
 */
package com.obmelix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obmelix.android.R;

public final class ItemDeviceReportRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar progressReportRow;

  @NonNull
  public final TextView tvReportLabel;

  @NonNull
  public final TextView tvReportValue;

  @NonNull
  public final View viewReportDivider;

  /**
   * Private, so instances come only from bind after all four lookups have succeeded.
   */
  private ItemDeviceReportRowBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar progressReportRow, @NonNull TextView tvReportLabel,
      @NonNull TextView tvReportValue, @NonNull View viewReportDivider) {
    this.rootView = rootView;
    this.progressReportRow = progressReportRow;
    this.tvReportLabel = tvReportLabel;
    this.tvReportValue = tvReportValue;
    this.viewReportDivider = viewReportDivider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceReportRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceReportRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching. A given parent only supplies layout params
    // here, and it must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_device_report_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceReportRowBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first, so a missing view can be reported by name.
    int id;
    // A break leaves id set to the lookup that failed. For example, if only tv_report_value is
    // absent, the first two lookups pass and the message names tv_report_value.
    missingId: {
      id = R.id.progress_report_row;
      ProgressBar progressReportRow = ViewBindings.findChildViewById(rootView, id);
      if (progressReportRow == null) {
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

      id = R.id.view_report_divider;
      View viewReportDivider = ViewBindings.findChildViewById(rootView, id);
      if (viewReportDivider == null) {
        break missingId;
      }

      // The LinearLayout cast runs last, so a root of the wrong type that has all four IDs throws
      // ClassCastException rather than the missing-view error.
      return new ItemDeviceReportRowBinding((LinearLayout) rootView, progressReportRow, tvReportLabel,
          tvReportValue, viewReportDivider);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
