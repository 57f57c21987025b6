/*
 * Holds typed references to the views of the fragment_home layout so callers can reach them
 * without repeated lookups. Either inflate overload inflates the layout and hands its root to
 * bind. bind looks up each required child by id in a fixed order and builds the object through the
 * private constructor only when every lookup succeeds. If any child is absent, bind stops at the
 * first one and throws with that id's resource name, so a returned instance never holds a null
 * view. getRoot returns the same root that bind received.
 */
package com.obmelix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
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
import com.obmelix.android.R;

/**
 * Implements ViewBinding, whose only requirement here is getRoot; every field is final, so an
 * instance never changes which views it refers to after construction.
 */
public final class FragmentHomeBinding implements ViewBinding {
  /**
   * The layout's top-level view; bind casts the view it receives to ConstraintLayout, so a root of
   * any other type fails with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnHomeClearIdentifier;

  @NonNull
  public final MaterialButton btnHomeOpenLocalReport;

  @NonNull
  public final MaterialButton btnHomeOpenQuery;

  /**
   * The card fields use the Material card type, so a view of another card class under these ids
   * fails the typed lookup in bind with ClassCastException.
   */
  @NonNull
  public final MaterialCardView cardHomeConnectionIcon;

  @NonNull
  public final MaterialCardView cardHomeDeviceActions;

  @NonNull
  public final MaterialCardView cardHomeDeviceSummary;

  @NonNull
  public final MaterialCardView cardHomeHelp;

  @NonNull
  public final MaterialCardView cardHomeNotice;

  @NonNull
  public final MaterialCardView cardHomeSerialMonitor;

  /**
   * Typed as the platform android.widget.GridLayout, so the view under this id must be that class
   * or a subclass of it, or bind throws ClassCastException.
   */
  @NonNull
  public final GridLayout gridHomeDeviceActions;

  @NonNull
  public final ImageView ivHomeConnectionIcon;

  @NonNull
  public final ImageView ivHomeSerialMonitorAction;

  @NonNull
  public final LinearLayout layoutHomeHint;

  @NonNull
  public final LinearLayout layoutHomeModalExtraHint;

  @NonNull
  public final FrameLayout layoutHomeModalIconArea;

  @NonNull
  public final FrameLayout layoutHomeModalOverlay;

  @NonNull
  public final FrameLayout layoutHomeModalWarnIcon;

  @NonNull
  public final ProgressBar progressHomeModal;

  @NonNull
  public final TextView tvHomeConnectionBadge;

  @NonNull
  public final TextView tvHomeDeviceIdentifier;

  @NonNull
  public final TextView tvHomeDeviceMeta;

  @NonNull
  public final TextView tvHomeDeviceName;

  @NonNull
  public final TextView tvHomeHintText;

  @NonNull
  public final TextView tvHomeModalExtraHint;

  @NonNull
  public final TextView tvHomeModalSubtitle;

  @NonNull
  public final TextView tvHomeModalTitle;

  @NonNull
  public final TextView tvHomeNoticeTicker;

  @NonNull
  public final TextView tvHomeSerialMonitorContent;

  @NonNull
  public final TextView tvHomeSerialMonitorSummary;

  @NonNull
  public final TextView tvHomeSerialMonitorTitle;

  @NonNull
  public final TextView tvHomeStatusSubtitle;

  @NonNull
  public final TextView tvHomeStatusTitle;

  /**
   * These three fields are typed only as View, so bind accepts any view class under their ids;
   * callers get no subtype methods without casting.
   */
  @NonNull
  public final View viewHomeGlowOuter;

  @NonNull
  public final View viewHomeRingInner;

  @NonNull
  public final View viewHomeRingOuter;

  /**
   * Private, so bind is the only way to build an instance; it stores its arguments without
   * checking them and leaves the null checks to bind. The parameter order must match the argument
   * order at the single call in bind. Many parameters share a type, so a swapped pair would still
   * compile but bind the wrong view.
   */
  private FragmentHomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnHomeClearIdentifier, @NonNull MaterialButton btnHomeOpenLocalReport,
      @NonNull MaterialButton btnHomeOpenQuery, @NonNull MaterialCardView cardHomeConnectionIcon,
      @NonNull MaterialCardView cardHomeDeviceActions,
      @NonNull MaterialCardView cardHomeDeviceSummary, @NonNull MaterialCardView cardHomeHelp,
      @NonNull MaterialCardView cardHomeNotice,
      @NonNull MaterialCardView cardHomeSerialMonitor,
      @NonNull GridLayout gridHomeDeviceActions, @NonNull ImageView ivHomeConnectionIcon,
      @NonNull ImageView ivHomeSerialMonitorAction, @NonNull LinearLayout layoutHomeHint,
      @NonNull LinearLayout layoutHomeModalExtraHint,
      @NonNull FrameLayout layoutHomeModalIconArea,
      @NonNull FrameLayout layoutHomeModalOverlay,
      @NonNull FrameLayout layoutHomeModalWarnIcon, @NonNull ProgressBar progressHomeModal,
      @NonNull TextView tvHomeConnectionBadge, @NonNull TextView tvHomeDeviceIdentifier,
      @NonNull TextView tvHomeDeviceMeta, @NonNull TextView tvHomeDeviceName,
      @NonNull TextView tvHomeHintText, @NonNull TextView tvHomeModalExtraHint,
      @NonNull TextView tvHomeModalSubtitle, @NonNull TextView tvHomeModalTitle,
      @NonNull TextView tvHomeNoticeTicker, @NonNull TextView tvHomeSerialMonitorContent,
      @NonNull TextView tvHomeSerialMonitorSummary, @NonNull TextView tvHomeSerialMonitorTitle,
      @NonNull TextView tvHomeStatusSubtitle, @NonNull TextView tvHomeStatusTitle,
      @NonNull View viewHomeGlowOuter, @NonNull View viewHomeRingInner,
      @NonNull View viewHomeRingOuter) {
    this.rootView = rootView;
    this.btnHomeClearIdentifier = btnHomeClearIdentifier;
    this.btnHomeOpenLocalReport = btnHomeOpenLocalReport;
    this.btnHomeOpenQuery = btnHomeOpenQuery;
    this.cardHomeConnectionIcon = cardHomeConnectionIcon;
    this.cardHomeDeviceActions = cardHomeDeviceActions;
    this.cardHomeDeviceSummary = cardHomeDeviceSummary;
    this.cardHomeHelp = cardHomeHelp;
    this.cardHomeNotice = cardHomeNotice;
    this.cardHomeSerialMonitor = cardHomeSerialMonitor;
    this.gridHomeDeviceActions = gridHomeDeviceActions;
    this.ivHomeConnectionIcon = ivHomeConnectionIcon;
    this.ivHomeSerialMonitorAction = ivHomeSerialMonitorAction;
    this.layoutHomeHint = layoutHomeHint;
    this.layoutHomeModalExtraHint = layoutHomeModalExtraHint;
    this.layoutHomeModalIconArea = layoutHomeModalIconArea;
    this.layoutHomeModalOverlay = layoutHomeModalOverlay;
    this.layoutHomeModalWarnIcon = layoutHomeModalWarnIcon;
    this.progressHomeModal = progressHomeModal;
    this.tvHomeConnectionBadge = tvHomeConnectionBadge;
    this.tvHomeDeviceIdentifier = tvHomeDeviceIdentifier;
    this.tvHomeDeviceMeta = tvHomeDeviceMeta;
    this.tvHomeDeviceName = tvHomeDeviceName;
    this.tvHomeHintText = tvHomeHintText;
    this.tvHomeModalExtraHint = tvHomeModalExtraHint;
    this.tvHomeModalSubtitle = tvHomeModalSubtitle;
    this.tvHomeModalTitle = tvHomeModalTitle;
    this.tvHomeNoticeTicker = tvHomeNoticeTicker;
    this.tvHomeSerialMonitorContent = tvHomeSerialMonitorContent;
    this.tvHomeSerialMonitorSummary = tvHomeSerialMonitorSummary;
    this.tvHomeSerialMonitorTitle = tvHomeSerialMonitorTitle;
    this.tvHomeStatusSubtitle = tvHomeStatusSubtitle;
    this.tvHomeStatusTitle = tvHomeStatusTitle;
    this.viewHomeGlowOuter = viewHomeGlowOuter;
    this.viewHomeRingInner = viewHomeRingInner;
    this.viewHomeRingOuter = viewHomeRingOuter;
  }

  /**
   * Returns the same ConstraintLayout that bind received; with attachToParent true this is still
   * the inflated layout, not the parent it was added to.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment. With no container to generate layout params from,
   * the root's layout_ attributes from the XML are dropped, and a later addView gives it the
   * parent's default params instead.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because the attach step calls
   * parent.addView directly; with false, parent may be null and is used only for layout params.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false for attachToRoot even when attaching, because the inflater would otherwise
    // return the parent instead of the inflated view; parent is still passed so the root gets
    // layout params generated from its layout_ attributes.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // Attaching here, after inflation, keeps root as the value passed to bind, so bind searches
    // the layout's own tree rather than the parent's.
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing required view surfaces from this call as the NullPointerException thrown by bind,
    // possibly after root has already been added to parent.
    return bind(root);
  }

  /**
   * Also accepts an already inflated view, not only one from inflate. rootView must be a
   * ConstraintLayout whose descendants include all 35 ids below, each with a matching view type.
   */
  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the id of the
    // lookup that failed.
    int id;
    // Each step sets id, looks up the child and breaks out of this block on null. The first
    // failure ends the search, so only one missing view is reported even when several are absent.
    // For example, if card_home_help were absent, the six lookups before it would succeed, id
    // would hold R.id.card_home_help at the break, and the remaining lookups would never run.
    missingId: {
      id = R.id.btn_home_clear_identifier;
      // ViewBindings.findChildViewById searches the children of rootView, not rootView itself, and
      // returns null when rootView is not a ViewGroup, so such a root fails at this first lookup.
      // The generic result is assigned to the declared type, so a view of a different class under
      // an id throws ClassCastException rather than being reported as missing.
      ImageButton btnHomeClearIdentifier = ViewBindings.findChildViewById(rootView, id);
      if (btnHomeClearIdentifier == null) {
        break missingId;
      }

      id = R.id.btn_home_open_local_report;
      MaterialButton btnHomeOpenLocalReport = ViewBindings.findChildViewById(rootView, id);
      if (btnHomeOpenLocalReport == null) {
        break missingId;
      }

      id = R.id.btn_home_open_query;
      MaterialButton btnHomeOpenQuery = ViewBindings.findChildViewById(rootView, id);
      if (btnHomeOpenQuery == null) {
        break missingId;
      }

      id = R.id.card_home_connection_icon;
      MaterialCardView cardHomeConnectionIcon = ViewBindings.findChildViewById(rootView, id);
      if (cardHomeConnectionIcon == null) {
        break missingId;
      }

      id = R.id.card_home_device_actions;
      MaterialCardView cardHomeDeviceActions = ViewBindings.findChildViewById(rootView, id);
      if (cardHomeDeviceActions == null) {
        break missingId;
      }

      id = R.id.card_home_device_summary;
      MaterialCardView cardHomeDeviceSummary = ViewBindings.findChildViewById(rootView, id);
      if (cardHomeDeviceSummary == null) {
        break missingId;
      }

      id = R.id.card_home_help;
      MaterialCardView cardHomeHelp = ViewBindings.findChildViewById(rootView, id);
      if (cardHomeHelp == null) {
        break missingId;
      }

      id = R.id.card_home_notice;
      MaterialCardView cardHomeNotice = ViewBindings.findChildViewById(rootView, id);
      if (cardHomeNotice == null) {
        break missingId;
      }

      id = R.id.card_home_serial_monitor;
      MaterialCardView cardHomeSerialMonitor = ViewBindings.findChildViewById(rootView, id);
      if (cardHomeSerialMonitor == null) {
        break missingId;
      }

      id = R.id.grid_home_device_actions;
      GridLayout gridHomeDeviceActions = ViewBindings.findChildViewById(rootView, id);
      if (gridHomeDeviceActions == null) {
        break missingId;
      }

      id = R.id.iv_home_connection_icon;
      ImageView ivHomeConnectionIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivHomeConnectionIcon == null) {
        break missingId;
      }

      id = R.id.iv_home_serial_monitor_action;
      ImageView ivHomeSerialMonitorAction = ViewBindings.findChildViewById(rootView, id);
      if (ivHomeSerialMonitorAction == null) {
        break missingId;
      }

      id = R.id.layout_home_hint;
      LinearLayout layoutHomeHint = ViewBindings.findChildViewById(rootView, id);
      if (layoutHomeHint == null) {
        break missingId;
      }

      id = R.id.layout_home_modal_extra_hint;
      LinearLayout layoutHomeModalExtraHint = ViewBindings.findChildViewById(rootView, id);
      if (layoutHomeModalExtraHint == null) {
        break missingId;
      }

      id = R.id.layout_home_modal_icon_area;
      FrameLayout layoutHomeModalIconArea = ViewBindings.findChildViewById(rootView, id);
      if (layoutHomeModalIconArea == null) {
        break missingId;
      }

      id = R.id.layout_home_modal_overlay;
      FrameLayout layoutHomeModalOverlay = ViewBindings.findChildViewById(rootView, id);
      if (layoutHomeModalOverlay == null) {
        break missingId;
      }

      id = R.id.layout_home_modal_warn_icon;
      FrameLayout layoutHomeModalWarnIcon = ViewBindings.findChildViewById(rootView, id);
      if (layoutHomeModalWarnIcon == null) {
        break missingId;
      }

      id = R.id.progress_home_modal;
      ProgressBar progressHomeModal = ViewBindings.findChildViewById(rootView, id);
      if (progressHomeModal == null) {
        break missingId;
      }

      id = R.id.tv_home_connection_badge;
      TextView tvHomeConnectionBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeConnectionBadge == null) {
        break missingId;
      }

      id = R.id.tv_home_device_identifier;
      TextView tvHomeDeviceIdentifier = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeDeviceIdentifier == null) {
        break missingId;
      }

      id = R.id.tv_home_device_meta;
      TextView tvHomeDeviceMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeDeviceMeta == null) {
        break missingId;
      }

      id = R.id.tv_home_device_name;
      TextView tvHomeDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeDeviceName == null) {
        break missingId;
      }

      id = R.id.tv_home_hint_text;
      TextView tvHomeHintText = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeHintText == null) {
        break missingId;
      }

      id = R.id.tv_home_modal_extra_hint;
      TextView tvHomeModalExtraHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeModalExtraHint == null) {
        break missingId;
      }

      id = R.id.tv_home_modal_subtitle;
      TextView tvHomeModalSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeModalSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_home_modal_title;
      TextView tvHomeModalTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeModalTitle == null) {
        break missingId;
      }

      id = R.id.tv_home_notice_ticker;
      TextView tvHomeNoticeTicker = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeNoticeTicker == null) {
        break missingId;
      }

      id = R.id.tv_home_serial_monitor_content;
      TextView tvHomeSerialMonitorContent = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeSerialMonitorContent == null) {
        break missingId;
      }

      id = R.id.tv_home_serial_monitor_summary;
      TextView tvHomeSerialMonitorSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeSerialMonitorSummary == null) {
        break missingId;
      }

      id = R.id.tv_home_serial_monitor_title;
      TextView tvHomeSerialMonitorTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeSerialMonitorTitle == null) {
        break missingId;
      }

      id = R.id.tv_home_status_subtitle;
      TextView tvHomeStatusSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeStatusSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_home_status_title;
      TextView tvHomeStatusTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeStatusTitle == null) {
        break missingId;
      }

      // The last three lookups keep the plain View type, so for these ids only presence is
      // checked.
      id = R.id.view_home_glow_outer;
      View viewHomeGlowOuter = ViewBindings.findChildViewById(rootView, id);
      if (viewHomeGlowOuter == null) {
        break missingId;
      }

      id = R.id.view_home_ring_inner;
      View viewHomeRingInner = ViewBindings.findChildViewById(rootView, id);
      if (viewHomeRingInner == null) {
        break missingId;
      }

      id = R.id.view_home_ring_outer;
      View viewHomeRingOuter = ViewBindings.findChildViewById(rootView, id);
      if (viewHomeRingOuter == null) {
        break missingId;
      }

      // Reached only when all 35 lookups returned non-null. The cast of rootView is evaluated
      // here, so a root of the wrong class fails with ClassCastException only when every child was
      // found.
      return new FragmentHomeBinding((ConstraintLayout) rootView, btnHomeClearIdentifier,
          btnHomeOpenLocalReport, btnHomeOpenQuery, cardHomeConnectionIcon, cardHomeDeviceActions,
          cardHomeDeviceSummary, cardHomeHelp, cardHomeNotice, cardHomeSerialMonitor,
          gridHomeDeviceActions, ivHomeConnectionIcon, ivHomeSerialMonitorAction, layoutHomeHint,
          layoutHomeModalExtraHint, layoutHomeModalIconArea, layoutHomeModalOverlay,
          layoutHomeModalWarnIcon, progressHomeModal, tvHomeConnectionBadge, tvHomeDeviceIdentifier,
          tvHomeDeviceMeta, tvHomeDeviceName, tvHomeHintText, tvHomeModalExtraHint,
          tvHomeModalSubtitle, tvHomeModalTitle, tvHomeNoticeTicker, tvHomeSerialMonitorContent,
          tvHomeSerialMonitorSummary, tvHomeSerialMonitorTitle, tvHomeStatusSubtitle,
          tvHomeStatusTitle, viewHomeGlowOuter, viewHomeRingInner, viewHomeRingOuter);
    }
    // Reached only through a break. getResourceName turns the failing integer id into a
    // package:type/entry name, such as com.obmelix.android:id/btn_home_open_query when that button
    // is absent, so the message names the layout id rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so callers of bind and of both inflate overloads never
    // receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
