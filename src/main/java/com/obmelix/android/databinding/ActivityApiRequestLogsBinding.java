/*
 * Wraps the activity_api_request_logs layout in an object holding typed, non-null references to
 * its six named views. Either inflate overload inflates the layout, attaches it to a parent if
 * asked, and passes the root to bind. bind looks up every required id below that root and calls
 * the private constructor only when all are found. Each field is final and set once, and getRoot
 * returns the same root bind received, so one binding belongs to one inflated tree.
 */
package com.obmelix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obmelix.android.R;

public final class ActivityApiRequestLogsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnApiLogsBack;

  @NonNull
  public final TextView btnApiLogsCopy;

  @NonNull
  public final ScrollView scrollApiLogs;

  @NonNull
  public final TextView tvApiLogsContent;

  @NonNull
  public final TextView tvApiLogsSubtitle;

  @NonNull
  public final TextView tvApiLogsTitle;

  /**
   * Private, so bind is the only way to build an instance, and every argument has already passed
   * bind's null check.
   */
  private ActivityApiRequestLogsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnApiLogsBack, @NonNull TextView btnApiLogsCopy,
      @NonNull ScrollView scrollApiLogs, @NonNull TextView tvApiLogsContent,
      @NonNull TextView tvApiLogsSubtitle, @NonNull TextView tvApiLogsTitle) {
    this.rootView = rootView;
    this.btnApiLogsBack = btnApiLogsBack;
    this.btnApiLogsCopy = btnApiLogsCopy;
    this.scrollApiLogs = scrollApiLogs;
    this.tvApiLogsContent = tvApiLogsContent;
    this.tvApiLogsSubtitle = tvApiLogsSubtitle;
    this.tvApiLogsTitle = tvApiLogsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityApiRequestLogsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityApiRequestLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root, while
    // attaching waits for the explicit flag below. A true flag with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_api_request_logs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityApiRequestLogsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Ids are checked in field order, and the first absent one ends the search. For example, if
    // btn_api_logs_copy is missing, id still holds that value when the break lands below, and the
    // message reads "Missing required view with ID: <package>:id/btn_api_logs_copy".
    missingId: {
      id = R.id.btn_api_logs_back;
      TextView btnApiLogsBack = ViewBindings.findChildViewById(rootView, id);
      if (btnApiLogsBack == null) {
        break missingId;
      }

      id = R.id.btn_api_logs_copy;
      TextView btnApiLogsCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnApiLogsCopy == null) {
        break missingId;
      }

      id = R.id.scroll_api_logs;
      ScrollView scrollApiLogs = ViewBindings.findChildViewById(rootView, id);
      if (scrollApiLogs == null) {
        break missingId;
      }

      id = R.id.tv_api_logs_content;
      TextView tvApiLogsContent = ViewBindings.findChildViewById(rootView, id);
      if (tvApiLogsContent == null) {
        break missingId;
      }

      id = R.id.tv_api_logs_subtitle;
      TextView tvApiLogsSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvApiLogsSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_api_logs_title;
      TextView tvApiLogsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvApiLogsTitle == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout, or this cast throws ClassCastException even after
      // all six lookups succeed.
      return new ActivityApiRequestLogsBinding((LinearLayout) rootView, btnApiLogsBack,
          btnApiLogsCopy, scrollApiLogs, tvApiLogsContent, tvApiLogsSubtitle, tvApiLogsTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
