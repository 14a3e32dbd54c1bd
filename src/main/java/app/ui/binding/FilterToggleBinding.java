/*
 * Wraps a filter toggle row and exposes the inner container meant to hold its choices. inflate
 * creates the row, optionally adds it to parent, and then calls bind. bind does a single lookup of
 * boxen and throws with the resource name if that view is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

/**
 * Holds the views of R.layout.filter_toggle: the box that takes one toggle per filter choice.
 */
public final class FilterToggleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A LinearLayout nested under the root and found by the boxen id. bind casts both this view and
   * the root to LinearLayout.
   */
  @NonNull
  public final LinearLayout boxen;

  private FilterToggleBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout boxen) {
    this.rootView = rootView;
    this.boxen = boxen;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FilterToggleBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.filter_toggle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FilterToggleBinding bind(@NonNull View rootView) {
    // With only one required view, the error path sits inline after the lookup instead of behind a
    // labeled block.
    int id = R.id.boxen;
    LinearLayout boxen = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
    if (boxen == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return new FilterToggleBinding((LinearLayout) rootView, boxen);
  }
}
