/*
 * Wraps an existing view and exposes two TextViews found under v_data and v_label. The root is
 * kept as a plain View, so bind performs no cast and accepts a root of any class. It throws only
 * when one of the two ids is missing.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import nl.snp.mobile.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class StatItemBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView vData;

  @NonNull
  public final TextView vLabel;

  private StatItemBinding(@NonNull View rootView, @NonNull TextView vData, @NonNull TextView vLabel) {
    this.rootView = rootView;
    this.vData = vData;
    this.vLabel = vLabel;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static StatItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // v_data is checked first, so with both views missing the exception names v_data.
      id = R.id.v_data;
      TextView vData = ViewBindings.findChildViewById(rootView, id);
      if (vData == null) {
        break missingId;
      }

      id = R.id.v_label;
      TextView vLabel = ViewBindings.findChildViewById(rootView, id);
      if (vLabel == null) {
        break missingId;
      }

      return new StatItemBinding(rootView, vData, vLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
