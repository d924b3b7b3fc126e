/*
 * Wraps the transparent-activity layout in a view binding whose root is one RelativeLayout. Both
 * inflate overloads build the view and hand it to bind, which stores that root in both fields, so
 * getRoot and activityTransparent return the same view.
 */
package me.zenromex.sms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import me.zenromex.sms.R;

public final class ActivityTransparentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout activityTransparent;

  private ActivityTransparentBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout activityTransparent) {
    this.rootView = rootView;
    this.activityTransparent = activityTransparent;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTransparentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTransparentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the view is added only once below; passing attachToParent true with a
    // null parent fails there.
    View root = inflater.inflate(R.layout.activity_transparent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTransparentBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The layout root is itself the RelativeLayout, so no child lookup is needed; any other view
    // type throws ClassCastException.
    RelativeLayout activityTransparent = (RelativeLayout) rootView;

    return new ActivityTransparentBinding(activityTransparent, activityTransparent);
  }
}
