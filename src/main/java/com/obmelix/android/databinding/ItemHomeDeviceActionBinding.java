/*
 * Gives typed access to the views of a home device action card: an icon inside a frame, a progress
 * bar, a title and a subtitle. inflate builds R.layout.item_home_device_action and hands the root
 * to bind. bind takes the card from the root, looks up five child views in order, and throws with
 * the name of the first absent ID. The private root and cardHomeDeviceAction are the same object,
 * reachable through getRoot or directly.
 */
package com.obmelix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.obmelix.android.R;

public final class ItemHomeDeviceActionBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Same object as the private root; bind sets both from the single rootView it receives.
   */
  @NonNull
  public final MaterialCardView cardHomeDeviceAction;

  @NonNull
  public final ImageView ivHomeDeviceActionIcon;

  @NonNull
  public final FrameLayout layoutHomeDeviceActionIcon;

  @NonNull
  public final ProgressBar progressHomeDeviceAction;

  @NonNull
  public final TextView tvHomeDeviceActionSubtitle;

  @NonNull
  public final TextView tvHomeDeviceActionTitle;

  /**
   * Private. bind passes the cast root as both the first and second arguments.
   */
  private ItemHomeDeviceActionBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardHomeDeviceAction, @NonNull ImageView ivHomeDeviceActionIcon,
      @NonNull FrameLayout layoutHomeDeviceActionIcon,
      @NonNull ProgressBar progressHomeDeviceAction, @NonNull TextView tvHomeDeviceActionSubtitle,
      @NonNull TextView tvHomeDeviceActionTitle) {
    this.rootView = rootView;
    this.cardHomeDeviceAction = cardHomeDeviceAction;
    this.ivHomeDeviceActionIcon = ivHomeDeviceActionIcon;
    this.layoutHomeDeviceActionIcon = layoutHomeDeviceActionIcon;
    this.progressHomeDeviceAction = progressHomeDeviceAction;
    this.tvHomeDeviceActionSubtitle = tvHomeDeviceActionSubtitle;
    this.tvHomeDeviceActionTitle = tvHomeDeviceActionTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeDeviceActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeDeviceActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so bind receives the card itself. parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_home_device_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookups below search only the root's descendants, so the card is taken by casting the
   * root. A root of any other type throws ClassCastException before any ID is checked.
   */
  @NonNull
  public static ItemHomeDeviceActionBinding bind(@NonNull View rootView) {
    // The root view itself is the action card.
    MaterialCardView cardHomeDeviceAction = (MaterialCardView) rootView;
    int id;
    // A failed lookup breaks here with id holding its ID. For example, with both the icon frame
    // and the title absent, layout_home_device_action_icon is checked first and is the one named.
    missingId: {
      id = R.id.iv_home_device_action_icon;
      ImageView ivHomeDeviceActionIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivHomeDeviceActionIcon == null) {
        break missingId;
      }

      id = R.id.layout_home_device_action_icon;
      FrameLayout layoutHomeDeviceActionIcon = ViewBindings.findChildViewById(rootView, id);
      if (layoutHomeDeviceActionIcon == null) {
        break missingId;
      }

      id = R.id.progress_home_device_action;
      ProgressBar progressHomeDeviceAction = ViewBindings.findChildViewById(rootView, id);
      if (progressHomeDeviceAction == null) {
        break missingId;
      }

      id = R.id.tv_home_device_action_subtitle;
      TextView tvHomeDeviceActionSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeDeviceActionSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_home_device_action_title;
      TextView tvHomeDeviceActionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeDeviceActionTitle == null) {
        break missingId;
      }

      // This second cast of rootView repeats the earlier one and cannot fail here, because that
      // cast already succeeded.
      return new ItemHomeDeviceActionBinding((MaterialCardView) rootView, cardHomeDeviceAction,
          ivHomeDeviceActionIcon, layoutHomeDeviceActionIcon, progressHomeDeviceAction,
          tvHomeDeviceActionSubtitle, tvHomeDeviceActionTitle);
    }
    // Reached only by a break. getResourceName gives the full resource name of the missing ID for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
