/*
 * Binds the custom barcode scanner layout, custom_barcode_scanner, to a container: inflate merges
 * the layout into a required parent and binds to that parent. bind then finds the gallery button
 * and the ZXing DecoratedBarcodeView under it. There is no parent-less inflate, and the root is
 * held as a plain View.
 */
package com.obmelix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obmelix.android.R;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * 条码扫描自定义视图布局
 */
public final class CustomBarcodeScannerBinding implements ViewBinding {
    private final View rootView;

    @NonNull
    public final Button btnPickFromGallery;

    @NonNull
    public final DecoratedBarcodeView zxingBarcodeScanner;

    private CustomBarcodeScannerBinding(
            @NonNull View rootView,
            @NonNull Button btnPickFromGallery,
            @NonNull DecoratedBarcodeView zxingBarcodeScanner) {
        this.rootView = rootView;
        this.btnPickFromGallery = btnPickFromGallery;
        this.zxingBarcodeScanner = zxingBarcodeScanner;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static CustomBarcodeScannerBinding inflate(
            @NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        // @NonNull is only an annotation, so this check makes a null parent fail with the message
        // "parent" before any inflation.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // The two-argument inflate attaches the inflated views to parent and returns parent, so
        // bind runs on the container and getRoot later returns that same container.
        inflater.inflate(R.layout.custom_barcode_scanner, parent);
        return bind(parent);
    }

    @NonNull
    public static CustomBarcodeScannerBinding bind(@NonNull View rootView) {
        int id;

        id = R.id.btn_pick_from_gallery;
        // Lookups run in order, so a missing btn_pick_from_gallery throws before the scanner view
        // is checked.
        Button btnPickFromGallery = ViewBindings.findChildViewById(rootView, id);
        if (btnPickFromGallery == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.zxing_barcode_scanner;
        DecoratedBarcodeView zxingBarcodeScanner = ViewBindings.findChildViewById(rootView, id);
        if (zxingBarcodeScanner == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // No cast is applied, so any View subclass passed to bind is accepted as the root.
        return new CustomBarcodeScannerBinding(rootView, btnPickFromGallery, zxingBarcodeScanner);
    }
}
