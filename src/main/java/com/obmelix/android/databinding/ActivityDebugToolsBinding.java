/*
 * Wraps the activity_debug_tools layout in an object holding typed, non-null references to
 * twenty-three named views under a FrameLayout root. inflate inflates the layout, attaches it only
 * when asked, and hands the root to bind. bind looks up each id in turn and builds the binding
 * only if none is missing. Otherwise it throws a NullPointerException naming the first absent id,
 * so callers either get a complete binding or none.
 */
package com.obmelix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.obmelix.android.R;

public final class ActivityDebugToolsBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the view passed to bind, not one of the looked-up children.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnClearLog;

  @NonNull
  public final Button btnCopyLog;

  @NonNull
  public final Button btnReadInfo;

  /**
   * The lookup result is assigned to this type. A view of another class under the cardGuide id
   * therefore throws ClassCastException in bind instead of being treated as missing.
   */
  @NonNull
  public final MaterialCardView cardGuide;

  /**
   * The field type is what bind's lookup result is cast to, so the view under this id must be a
   * LinearLayout. Because every lookup searches the whole tree below the root, other bound views
   * may sit inside this panel.
   */
  @NonNull
  public final LinearLayout layoutDeveloperPanel;

  /**
   * Like every other field here, this is non-null for the life of the binding, because bind
   * refuses to construct one while any lookup returned null.
   */
  @NonNull
  public final ProgressBar progressGuide;

  @NonNull
  public final TextView tvBattery;

  @NonNull
  public final TextView tvDeviceName;

  @NonNull
  public final TextView tvGuideBadge;

  @NonNull
  public final TextView tvGuideBody;

  @NonNull
  public final TextView tvGuideFooter;

  @NonNull
  public final TextView tvGuideTitle;

  @NonNull
  public final TextView tvImei;

  @NonNull
  public final TextView tvLog;

  @NonNull
  public final TextView tvMemory;

  @NonNull
  public final TextView tvProduct;

  @NonNull
  public final TextView tvRaw;

  @NonNull
  public final TextView tvSerial;

  @NonNull
  public final TextView tvStorage;

  @NonNull
  public final TextView tvStructured;

  @NonNull
  public final TextView tvUdid;

  @NonNull
  public final TextView tvUsbStatus;

  /**
   * Typed as plain View, so a view of any class under viewGuideAccent satisfies the lookup.
   */
  @NonNull
  public final View viewGuideAccent;

  /**
   * Parameters follow the same alphabetical order as the fields, the lookups and the call in bind.
   * Many neighbours are TextViews, so swapping two arguments still compiles but binds each field
   * to the other's view. Adding a view means changing the field, the parameter, the lookup and the
   * call together.
   */
  private ActivityDebugToolsBinding(@NonNull FrameLayout rootView, @NonNull Button btnClearLog,
      @NonNull Button btnCopyLog, @NonNull Button btnReadInfo, @NonNull MaterialCardView cardGuide,
      @NonNull LinearLayout layoutDeveloperPanel, @NonNull ProgressBar progressGuide,
      @NonNull TextView tvBattery, @NonNull TextView tvDeviceName, @NonNull TextView tvGuideBadge,
      @NonNull TextView tvGuideBody, @NonNull TextView tvGuideFooter,
      @NonNull TextView tvGuideTitle, @NonNull TextView tvImei, @NonNull TextView tvLog,
      @NonNull TextView tvMemory, @NonNull TextView tvProduct, @NonNull TextView tvRaw,
      @NonNull TextView tvSerial, @NonNull TextView tvStorage, @NonNull TextView tvStructured,
      @NonNull TextView tvUdid, @NonNull TextView tvUsbStatus, @NonNull View viewGuideAccent) {
    this.rootView = rootView;
    this.btnClearLog = btnClearLog;
    this.btnCopyLog = btnCopyLog;
    this.btnReadInfo = btnReadInfo;
    this.cardGuide = cardGuide;
    this.layoutDeveloperPanel = layoutDeveloperPanel;
    this.progressGuide = progressGuide;
    this.tvBattery = tvBattery;
    this.tvDeviceName = tvDeviceName;
    this.tvGuideBadge = tvGuideBadge;
    this.tvGuideBody = tvGuideBody;
    this.tvGuideFooter = tvGuideFooter;
    this.tvGuideTitle = tvGuideTitle;
    this.tvImei = tvImei;
    this.tvLog = tvLog;
    this.tvMemory = tvMemory;
    this.tvProduct = tvProduct;
    this.tvRaw = tvRaw;
    this.tvSerial = tvSerial;
    this.tvStorage = tvStorage;
    this.tvStructured = tvStructured;
    this.tvUdid = tvUdid;
    this.tvUsbStatus = tvUsbStatus;
    this.viewGuideAccent = viewGuideAccent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDebugToolsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the caller decides where the root goes, for
    // example by passing it to setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDebugToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. The explicit addView below does the attaching,
    // and it throws NullPointerException if attachToParent is true while parent is null.
    View root = inflater.inflate(R.layout.activity_debug_tools, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDebugToolsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Lookups run top to bottom, and each one overwrites id before it is tested. If both tvImei
    // and tvLog were absent, the break after tvImei fires first, so only tvImei appears in the
    // message.
    missingId: {
      id = R.id.btnClearLog;
      Button btnClearLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLog == null) {
        break missingId;
      }

      id = R.id.btnCopyLog;
      Button btnCopyLog = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyLog == null) {
        break missingId;
      }

      id = R.id.btnReadInfo;
      Button btnReadInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnReadInfo == null) {
        break missingId;
      }

      id = R.id.cardGuide;
      MaterialCardView cardGuide = ViewBindings.findChildViewById(rootView, id);
      if (cardGuide == null) {
        break missingId;
      }

      id = R.id.layoutDeveloperPanel;
      LinearLayout layoutDeveloperPanel = ViewBindings.findChildViewById(rootView, id);
      if (layoutDeveloperPanel == null) {
        break missingId;
      }

      id = R.id.progressGuide;
      ProgressBar progressGuide = ViewBindings.findChildViewById(rootView, id);
      if (progressGuide == null) {
        break missingId;
      }

      id = R.id.tvBattery;
      TextView tvBattery = ViewBindings.findChildViewById(rootView, id);
      if (tvBattery == null) {
        break missingId;
      }

      id = R.id.tvDeviceName;
      TextView tvDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceName == null) {
        break missingId;
      }

      id = R.id.tvGuideBadge;
      TextView tvGuideBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideBadge == null) {
        break missingId;
      }

      id = R.id.tvGuideBody;
      TextView tvGuideBody = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideBody == null) {
        break missingId;
      }

      id = R.id.tvGuideFooter;
      TextView tvGuideFooter = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideFooter == null) {
        break missingId;
      }

      id = R.id.tvGuideTitle;
      TextView tvGuideTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideTitle == null) {
        break missingId;
      }

      id = R.id.tvImei;
      TextView tvImei = ViewBindings.findChildViewById(rootView, id);
      if (tvImei == null) {
        break missingId;
      }

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      id = R.id.tvMemory;
      TextView tvMemory = ViewBindings.findChildViewById(rootView, id);
      if (tvMemory == null) {
        break missingId;
      }

      id = R.id.tvProduct;
      TextView tvProduct = ViewBindings.findChildViewById(rootView, id);
      if (tvProduct == null) {
        break missingId;
      }

      id = R.id.tvRaw;
      TextView tvRaw = ViewBindings.findChildViewById(rootView, id);
      if (tvRaw == null) {
        break missingId;
      }

      id = R.id.tvSerial;
      TextView tvSerial = ViewBindings.findChildViewById(rootView, id);
      if (tvSerial == null) {
        break missingId;
      }

      id = R.id.tvStorage;
      TextView tvStorage = ViewBindings.findChildViewById(rootView, id);
      if (tvStorage == null) {
        break missingId;
      }

      id = R.id.tvStructured;
      TextView tvStructured = ViewBindings.findChildViewById(rootView, id);
      if (tvStructured == null) {
        break missingId;
      }

      id = R.id.tvUdid;
      TextView tvUdid = ViewBindings.findChildViewById(rootView, id);
      if (tvUdid == null) {
        break missingId;
      }

      id = R.id.tvUsbStatus;
      TextView tvUsbStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvUsbStatus == null) {
        break missingId;
      }

      id = R.id.viewGuideAccent;
      View viewGuideAccent = ViewBindings.findChildViewById(rootView, id);
      if (viewGuideAccent == null) {
        break missingId;
      }

      // The root must itself be a FrameLayout, or this cast fails after all twenty-three lookups
      // have succeeded.
      return new ActivityDebugToolsBinding((FrameLayout) rootView, btnClearLog, btnCopyLog,
          btnReadInfo, cardGuide, layoutDeveloperPanel, progressGuide, tvBattery, tvDeviceName,
          tvGuideBadge, tvGuideBody, tvGuideFooter, tvGuideTitle, tvImei, tvLog, tvMemory,
          tvProduct, tvRaw, tvSerial, tvStorage, tvStructured, tvUdid, tvUsbStatus, viewGuideAccent);
    }
    // Converts the int id left by the failed step into its "package:type/entry" resource name, so
    // the message names the view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
