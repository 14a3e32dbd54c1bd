/*
 * Binds the three views of a disclosure row. inflate builds the row layout and passes its root to
 * bind. bind finds the icon, title and subtitle by their v_ ids in that order. It returns a
 * binding only when all three exist, and otherwise throws a NullPointerException naming the first
 * missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

/**
 * Binds a disclosure row (row_trsp_disclosure): icon, title and subtitle, all required. Also used
 * for the row included as disclosureContainer in view_trsp_cell_elevation.
 */
public final class DisclosureBinding implements ViewBinding {
  /**
   * The row's root, returned by getRoot as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView subtitle;

  private DisclosureBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
      @NonNull TextView title, @NonNull TextView subtitle) {
    this.rootView = rootView;
    this.icon = icon;
    this.title = title;
    this.subtitle = subtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DisclosureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Only this three-argument inflate exists, so callers always choose a parent and whether to
    // attach. Inflation itself never attaches, so the returned view is the row's root.
    View root = inflater.inflate(R.layout.row_trsp_disclosure, parent, false);
    // attachToParent true needs a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DisclosureBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The ids carry a v_ prefix that the field names drop: v_icon fills icon, v_title fills
      // title and v_subtitle fills subtitle.
      id = R.id.v_icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.v_title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.v_subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root view is not a LinearLayout.
      return new DisclosureBinding((LinearLayout) rootView, icon, title, subtitle);
    }
    // Reports the missing view by its full resource name rather than its int id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
