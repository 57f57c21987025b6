/*
 * Wraps the activity_new_main layout in an object holding typed references to a RadioGroup, three
 * RadioButtons and a FrameLayout under a ConstraintLayout root. Either inflate overload ends in
 * bind. bind fills all five fields or throws a NullPointerException naming the first missing id.
 */
package com.obmelix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obmelix.android.R;

public final class ActivityNewMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each RadioButton is looked up from the root, not from this group, so bind finds it whether or
   * not it sits inside the group and does not check how they are nested.
   */
  @NonNull
  public final RadioGroup bottomNavView;

  @NonNull
  public final RadioButton navHome;

  /**
   * Typed as FrameLayout, so the view under nav_host_fragment must be a FrameLayout or a subclass
   * of it.
   */
  @NonNull
  public final FrameLayout navHostFragment;

  @NonNull
  public final RadioButton navQuery;

  @NonNull
  public final RadioButton navSettings;

  private ActivityNewMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull RadioGroup bottomNavView, @NonNull RadioButton navHome,
      @NonNull FrameLayout navHostFragment, @NonNull RadioButton navQuery,
      @NonNull RadioButton navSettings) {
    this.rootView = rootView;
    this.bottomNavView = bottomNavView;
    this.navHome = navHome;
    this.navHostFragment = navHostFragment;
    this.navQuery = navQuery;
    this.navSettings = navSettings;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNewMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to calling the three-argument form with a null parent and false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNewMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params. Attaching is done by addView below and only when the
    // flag is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_new_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNewMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Lookups follow field order. If nav_query were missing, id would still hold nav_query at the
    // break, and the thrown message would name it.
    missingId: {
      id = R.id.bottom_nav_view;
      RadioGroup bottomNavView = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavView == null) {
        break missingId;
      }

      id = R.id.nav_home;
      RadioButton navHome = ViewBindings.findChildViewById(rootView, id);
      if (navHome == null) {
        break missingId;
      }

      id = R.id.nav_host_fragment;
      FrameLayout navHostFragment = ViewBindings.findChildViewById(rootView, id);
      if (navHostFragment == null) {
        break missingId;
      }

      id = R.id.nav_query;
      RadioButton navQuery = ViewBindings.findChildViewById(rootView, id);
      if (navQuery == null) {
        break missingId;
      }

      id = R.id.nav_settings;
      RadioButton navSettings = ViewBindings.findChildViewById(rootView, id);
      if (navSettings == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException even after all
      // five views were found.
      return new ActivityNewMainBinding((ConstraintLayout) rootView, bottomNavView, navHome,
          navHostFragment, navQuery, navSettings);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
