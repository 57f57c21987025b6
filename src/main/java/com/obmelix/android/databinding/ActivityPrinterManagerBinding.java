/*
 * Holds typed references to the twenty-five child views of the printer manager layout, plus its
 * LinearLayout root. The inflate overloads build the tree from the layout resource and pass it to
 * bind, which looks up every child by id in one fixed order and stops at the first one it cannot
 * find. Only when all twenty-five are present does bind call the private constructor, so every
 * public field of a returned binding is non-null. Nothing here reads or changes the views
 * afterwards; the binding only stores the references that bind found, and getRoot gives back the
 * top view to attach or display.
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
import com.google.android.material.card.MaterialCardView;
import com.obmelix.android.R;

/**
 * Instances come only from bind, through either inflate overload or a direct call with a tree
 * inflated elsewhere. Each instance points at the single view tree it was bound to.
 */
public final class ActivityPrinterManagerBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type narrows the ViewBinding contract
   * to LinearLayout, so callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The five btnDebug fields are all MaterialButton and are found in declaration order, which is
   * also the order bind checks them.
   */
  @NonNull
  public final MaterialButton btnDebugFormFeed;

  @NonNull
  public final MaterialButton btnDebugPrintBitmap;

  @NonNull
  public final MaterialButton btnDebugQueryBattery;

  @NonNull
  public final MaterialButton btnDebugQueryModel;

  @NonNull
  public final MaterialButton btnDebugSelfTest;

  /**
   * Declared as TextView even though the other btn fields are MaterialButton. Code using this
   * field can rely only on TextView methods, and the view behind btn_printer_manager_back may be a
   * TextView or any subclass of it.
   */
  @NonNull
  public final TextView btnPrinterManagerBack;

  @NonNull
  public final TextView btnPrinterManagerCopyLog;

  @NonNull
  public final MaterialButton btnPrinterManagerDisconnect;

  @NonNull
  public final MaterialButton btnPrinterManagerRefresh;

  @NonNull
  public final TextView btnPrinterManagerToggleOther;

  /**
   * The only MaterialCardView in the binding. bind fails with ClassCastException if the view with
   * this id is of a different class.
   */
  @NonNull
  public final MaterialCardView cardPrinterManagerDebug;

  /**
   * The four LinearLayout fields are ViewGroups, so callers can add or remove children through
   * them. This class never changes their children itself.
   */
  @NonNull
  public final LinearLayout layoutPrinterManagerHero;

  @NonNull
  public final LinearLayout layoutPrinterManagerOtherHeader;

  @NonNull
  public final LinearLayout layoutPrinterManagerOthers;

  @NonNull
  public final LinearLayout layoutPrinterManagerRecommended;

  /**
   * The ten tv fields are plain TextView references, and this class never sets their text.
   */
  @NonNull
  public final TextView tvPrinterManagerCurrentExtra;

  @NonNull
  public final TextView tvPrinterManagerCurrentMeta;

  @NonNull
  public final TextView tvPrinterManagerCurrentName;

  @NonNull
  public final TextView tvPrinterManagerOtherCount;

  @NonNull
  public final TextView tvPrinterManagerOtherHint;

  @NonNull
  public final TextView tvPrinterManagerRecommendedCount;

  @NonNull
  public final TextView tvPrinterManagerRecommendedEmpty;

  @NonNull
  public final TextView tvPrinterManagerScanStatus;

  @NonNull
  public final TextView tvPrinterManagerStatus;

  @NonNull
  public final TextView tvPrinterManagerTip;

  /**
   * The twenty-five parameters are positional, and many share a type. Swapping two of the same
   * type still compiles and would wire a field to the wrong view, so this list, the field
   * assignments and bind's constructor call must stay in the same order.
   */
  private ActivityPrinterManagerBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnDebugFormFeed, @NonNull MaterialButton btnDebugPrintBitmap,
      @NonNull MaterialButton btnDebugQueryBattery, @NonNull MaterialButton btnDebugQueryModel,
      @NonNull MaterialButton btnDebugSelfTest, @NonNull TextView btnPrinterManagerBack,
      @NonNull TextView btnPrinterManagerCopyLog, @NonNull MaterialButton btnPrinterManagerDisconnect,
      @NonNull MaterialButton btnPrinterManagerRefresh,
      @NonNull TextView btnPrinterManagerToggleOther,
      @NonNull MaterialCardView cardPrinterManagerDebug,
      @NonNull LinearLayout layoutPrinterManagerHero,
      @NonNull LinearLayout layoutPrinterManagerOtherHeader,
      @NonNull LinearLayout layoutPrinterManagerOthers,
      @NonNull LinearLayout layoutPrinterManagerRecommended,
      @NonNull TextView tvPrinterManagerCurrentExtra, @NonNull TextView tvPrinterManagerCurrentMeta,
      @NonNull TextView tvPrinterManagerCurrentName, @NonNull TextView tvPrinterManagerOtherCount,
      @NonNull TextView tvPrinterManagerOtherHint,
      @NonNull TextView tvPrinterManagerRecommendedCount,
      @NonNull TextView tvPrinterManagerRecommendedEmpty,
      @NonNull TextView tvPrinterManagerScanStatus, @NonNull TextView tvPrinterManagerStatus,
      @NonNull TextView tvPrinterManagerTip) {
    // Each parameter is copied straight into its final field. No check is repeated here because
    // bind has already rejected every null.
    this.rootView = rootView;
    this.btnDebugFormFeed = btnDebugFormFeed;
    this.btnDebugPrintBitmap = btnDebugPrintBitmap;
    this.btnDebugQueryBattery = btnDebugQueryBattery;
    this.btnDebugQueryModel = btnDebugQueryModel;
    this.btnDebugSelfTest = btnDebugSelfTest;
    this.btnPrinterManagerBack = btnPrinterManagerBack;
    this.btnPrinterManagerCopyLog = btnPrinterManagerCopyLog;
    this.btnPrinterManagerDisconnect = btnPrinterManagerDisconnect;
    this.btnPrinterManagerRefresh = btnPrinterManagerRefresh;
    this.btnPrinterManagerToggleOther = btnPrinterManagerToggleOther;
    this.cardPrinterManagerDebug = cardPrinterManagerDebug;
    this.layoutPrinterManagerHero = layoutPrinterManagerHero;
    this.layoutPrinterManagerOtherHeader = layoutPrinterManagerOtherHeader;
    this.layoutPrinterManagerOthers = layoutPrinterManagerOthers;
    this.layoutPrinterManagerRecommended = layoutPrinterManagerRecommended;
    this.tvPrinterManagerCurrentExtra = tvPrinterManagerCurrentExtra;
    this.tvPrinterManagerCurrentMeta = tvPrinterManagerCurrentMeta;
    this.tvPrinterManagerCurrentName = tvPrinterManagerCurrentName;
    this.tvPrinterManagerOtherCount = tvPrinterManagerOtherCount;
    this.tvPrinterManagerOtherHint = tvPrinterManagerOtherHint;
    this.tvPrinterManagerRecommendedCount = tvPrinterManagerRecommendedCount;
    this.tvPrinterManagerRecommendedEmpty = tvPrinterManagerRecommendedEmpty;
    this.tvPrinterManagerScanStatus = tvPrinterManagerScanStatus;
    this.tvPrinterManagerStatus = tvPrinterManagerStatus;
    this.tvPrinterManagerTip = tvPrinterManagerTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root gets no layout params from a container. This suits a tree that
   * is later set as an activity's content.
   */
  @NonNull
  public static ActivityPrinterManagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrinterManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and adding the root by hand keeps the parent's layout params
    // while leaving attachment to the flag. When the flag is true, parent must be non-null, since
    // addView is then called on it.
    View root = inflater.inflate(R.layout.activity_printer_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrinterManagerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view for the error message.
    int id;
    // Every lookup that fails breaks out of this block to the throw below. The block's last
    // statement is the return, so control never falls out of it normally.
    missingId: {
      id = R.id.btn_debug_form_feed;
      // findChildViewById is generic, so the result is cast to the declared type on assignment. A
      // view found with this id but of a different class throws ClassCastException here, not the
      // missing-view exception.
      MaterialButton btnDebugFormFeed = ViewBindings.findChildViewById(rootView, id);
      if (btnDebugFormFeed == null) {
        break missingId;
      }

      id = R.id.btn_debug_print_bitmap;
      MaterialButton btnDebugPrintBitmap = ViewBindings.findChildViewById(rootView, id);
      if (btnDebugPrintBitmap == null) {
        break missingId;
      }

      id = R.id.btn_debug_query_battery;
      MaterialButton btnDebugQueryBattery = ViewBindings.findChildViewById(rootView, id);
      if (btnDebugQueryBattery == null) {
        break missingId;
      }

      id = R.id.btn_debug_query_model;
      MaterialButton btnDebugQueryModel = ViewBindings.findChildViewById(rootView, id);
      if (btnDebugQueryModel == null) {
        break missingId;
      }

      id = R.id.btn_debug_self_test;
      MaterialButton btnDebugSelfTest = ViewBindings.findChildViewById(rootView, id);
      if (btnDebugSelfTest == null) {
        break missingId;
      }

      // The first of three lookups typed TextView even though the id begins with btn. A
      // MaterialButton found here would also pass, since it extends TextView.
      id = R.id.btn_printer_manager_back;
      TextView btnPrinterManagerBack = ViewBindings.findChildViewById(rootView, id);
      if (btnPrinterManagerBack == null) {
        break missingId;
      }

      id = R.id.btn_printer_manager_copy_log;
      TextView btnPrinterManagerCopyLog = ViewBindings.findChildViewById(rootView, id);
      if (btnPrinterManagerCopyLog == null) {
        break missingId;
      }

      id = R.id.btn_printer_manager_disconnect;
      MaterialButton btnPrinterManagerDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnPrinterManagerDisconnect == null) {
        break missingId;
      }

      id = R.id.btn_printer_manager_refresh;
      MaterialButton btnPrinterManagerRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnPrinterManagerRefresh == null) {
        break missingId;
      }

      id = R.id.btn_printer_manager_toggle_other;
      TextView btnPrinterManagerToggleOther = ViewBindings.findChildViewById(rootView, id);
      if (btnPrinterManagerToggleOther == null) {
        break missingId;
      }

      // Cast to MaterialCardView on assignment, so a card of any other class fails here before the
      // layout lookups run.
      id = R.id.card_printer_manager_debug;
      MaterialCardView cardPrinterManagerDebug = ViewBindings.findChildViewById(rootView, id);
      if (cardPrinterManagerDebug == null) {
        break missingId;
      }

      id = R.id.layout_printer_manager_hero;
      LinearLayout layoutPrinterManagerHero = ViewBindings.findChildViewById(rootView, id);
      if (layoutPrinterManagerHero == null) {
        break missingId;
      }

      id = R.id.layout_printer_manager_other_header;
      LinearLayout layoutPrinterManagerOtherHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutPrinterManagerOtherHeader == null) {
        break missingId;
      }

      id = R.id.layout_printer_manager_others;
      LinearLayout layoutPrinterManagerOthers = ViewBindings.findChildViewById(rootView, id);
      if (layoutPrinterManagerOthers == null) {
        break missingId;
      }

      id = R.id.layout_printer_manager_recommended;
      LinearLayout layoutPrinterManagerRecommended = ViewBindings.findChildViewById(rootView, id);
      if (layoutPrinterManagerRecommended == null) {
        break missingId;
      }

      // The ten TextView lookups run in alphabetical order of their ids. If several are missing,
      // the message names the first one in that order.
      id = R.id.tv_printer_manager_current_extra;
      TextView tvPrinterManagerCurrentExtra = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterManagerCurrentExtra == null) {
        break missingId;
      }

      id = R.id.tv_printer_manager_current_meta;
      TextView tvPrinterManagerCurrentMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterManagerCurrentMeta == null) {
        break missingId;
      }

      id = R.id.tv_printer_manager_current_name;
      TextView tvPrinterManagerCurrentName = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterManagerCurrentName == null) {
        break missingId;
      }

      id = R.id.tv_printer_manager_other_count;
      TextView tvPrinterManagerOtherCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterManagerOtherCount == null) {
        break missingId;
      }

      id = R.id.tv_printer_manager_other_hint;
      TextView tvPrinterManagerOtherHint = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterManagerOtherHint == null) {
        break missingId;
      }

      id = R.id.tv_printer_manager_recommended_count;
      TextView tvPrinterManagerRecommendedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterManagerRecommendedCount == null) {
        break missingId;
      }

      id = R.id.tv_printer_manager_recommended_empty;
      TextView tvPrinterManagerRecommendedEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterManagerRecommendedEmpty == null) {
        break missingId;
      }

      id = R.id.tv_printer_manager_scan_status;
      TextView tvPrinterManagerScanStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterManagerScanStatus == null) {
        break missingId;
      }

      id = R.id.tv_printer_manager_status;
      TextView tvPrinterManagerStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterManagerStatus == null) {
        break missingId;
      }

      id = R.id.tv_printer_manager_tip;
      TextView tvPrinterManagerTip = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterManagerTip == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all twenty-five children are found, so a wrong
      // root class is reported last, as a ClassCastException.
      return new ActivityPrinterManagerBinding((LinearLayout) rootView, btnDebugFormFeed,
          btnDebugPrintBitmap, btnDebugQueryBattery, btnDebugQueryModel, btnDebugSelfTest,
          btnPrinterManagerBack, btnPrinterManagerCopyLog, btnPrinterManagerDisconnect,
          btnPrinterManagerRefresh, btnPrinterManagerToggleOther, cardPrinterManagerDebug,
          layoutPrinterManagerHero, layoutPrinterManagerOtherHeader, layoutPrinterManagerOthers,
          layoutPrinterManagerRecommended, tvPrinterManagerCurrentExtra, tvPrinterManagerCurrentMeta,
          tvPrinterManagerCurrentName, tvPrinterManagerOtherCount, tvPrinterManagerOtherHint,
          tvPrinterManagerRecommendedCount, tvPrinterManagerRecommendedEmpty,
          tvPrinterManagerScanStatus, tvPrinterManagerStatus, tvPrinterManagerTip);
    }
    // getResourceName turns the id into package:type/entry form. For example, if only
    // btn_printer_manager_refresh is absent, the first eight lookups succeed, id still holds that
    // view's id, and the message names id/btn_printer_manager_refresh.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view throws instead of returning null, so callers never receive a binding with
    // some fields unset.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
