/*
 * Gives typed access to the views of a printer device card: a connect button and five text views.
 * inflate builds R.layout.item_printer_device and hands the root to bind. bind looks up each child
 * by ID in order, takes the card itself by casting the root, and throws naming the first absent
 * ID. On success, the private root and cardPrinterDevice refer to the same card.
 */
package com.obmelix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.obmelix.android.R;

public final class ItemPrinterDeviceBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnPrinterDeviceConnect;

  /**
   * Same object as the private root, since bind assigns both from rootView.
   */
  @NonNull
  public final MaterialCardView cardPrinterDevice;

  @NonNull
  public final TextView tvPrinterDeviceBadge;

  @NonNull
  public final TextView tvPrinterDeviceHint;

  @NonNull
  public final TextView tvPrinterDeviceMac;

  @NonNull
  public final TextView tvPrinterDeviceName;

  @NonNull
  public final TextView tvPrinterDeviceTransport;

  /**
   * Private, so every instance has passed all five child lookups in bind.
   */
  private ItemPrinterDeviceBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnPrinterDeviceConnect, @NonNull MaterialCardView cardPrinterDevice,
      @NonNull TextView tvPrinterDeviceBadge, @NonNull TextView tvPrinterDeviceHint,
      @NonNull TextView tvPrinterDeviceMac, @NonNull TextView tvPrinterDeviceName,
      @NonNull TextView tvPrinterDeviceTransport) {
    this.rootView = rootView;
    this.btnPrinterDeviceConnect = btnPrinterDeviceConnect;
    this.cardPrinterDevice = cardPrinterDevice;
    this.tvPrinterDeviceBadge = tvPrinterDeviceBadge;
    this.tvPrinterDeviceHint = tvPrinterDeviceHint;
    this.tvPrinterDeviceMac = tvPrinterDeviceMac;
    this.tvPrinterDeviceName = tvPrinterDeviceName;
    this.tvPrinterDeviceTransport = tvPrinterDeviceTransport;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPrinterDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPrinterDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout root rather than parent. Attaching is
    // done below and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_printer_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws, a root that was already added to parent stays attached.
    return bind(root);
  }

  @NonNull
  public static ItemPrinterDeviceBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first, so a missing view can be reported by name.
    int id;
    // Each break leaves id on the lookup that failed, and the code after the block turns it into
    // the message.
    missingId: {
      id = R.id.btn_printer_device_connect;
      MaterialButton btnPrinterDeviceConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnPrinterDeviceConnect == null) {
        break missingId;
      }

      // The card is taken by a cast because the lookups search only the root's descendants. This
      // cast runs after the button lookup, so a missing connect button is reported even when the
      // root is not a MaterialCardView. Only when the button is present does a wrong root type
      // throw ClassCastException here.
      MaterialCardView cardPrinterDevice = (MaterialCardView) rootView;

      id = R.id.tv_printer_device_badge;
      TextView tvPrinterDeviceBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterDeviceBadge == null) {
        break missingId;
      }

      id = R.id.tv_printer_device_hint;
      TextView tvPrinterDeviceHint = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterDeviceHint == null) {
        break missingId;
      }

      id = R.id.tv_printer_device_mac;
      TextView tvPrinterDeviceMac = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterDeviceMac == null) {
        break missingId;
      }

      id = R.id.tv_printer_device_name;
      TextView tvPrinterDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterDeviceName == null) {
        break missingId;
      }

      // Last lookup. For example, with only tv_printer_device_transport absent, the four earlier
      // checks pass and the message names this ID.
      id = R.id.tv_printer_device_transport;
      TextView tvPrinterDeviceTransport = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterDeviceTransport == null) {
        break missingId;
      }

      // The root is cast again for the root field. This cast cannot fail, because the same cast
      // succeeded above.
      return new ItemPrinterDeviceBinding((MaterialCardView) rootView, btnPrinterDeviceConnect,
          cardPrinterDevice, tvPrinterDeviceBadge, tvPrinterDeviceHint, tvPrinterDeviceMac,
          tvPrinterDeviceName, tvPrinterDeviceTransport);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
