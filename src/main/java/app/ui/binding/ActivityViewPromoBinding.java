/*
 * Binds the promo layout's five views: the activities button, the background, the close text, the
 * icon and the logo. Both inflate methods end in bind. bind checks the ids in a fixed order and
 * stops at the first one that has no view. A binding is returned only when every view was found,
 * and otherwise a NullPointerException names the missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

/**
 * Holds the views of R.layout.activity_view_promo: the experience's background, logo and icon, the activities button and the close link.
 */
public final class ActivityViewPromoBinding implements ViewBinding {
  /**
   * The inflated root, exposed through getRoot typed as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button vActivity;

  @NonNull
  public final ImageView vBackground;

  @NonNull
  public final TextView vClose;

  @NonNull
  public final ImageView vIcon;

  @NonNull
  public final ImageView vLogo;

  private ActivityViewPromoBinding(@NonNull LinearLayout rootView, @NonNull Button vActivity, @NonNull ImageView vBackground, @NonNull TextView vClose, @NonNull ImageView vIcon, @NonNull ImageView vLogo) {
    this.rootView = rootView;
    this.vActivity = vActivity;
    this.vBackground = vBackground;
    this.vClose = vClose;
    this.vIcon = vIcon;
    this.vLogo = vLogo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityViewPromoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityViewPromoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToParent is passed as false here and handled below, so the returned view is the
    // layout's own root and not the parent.
    View root = inflater.inflate(R.layout.activity_view_promo, parent, false);
    // If attachToParent is true with a null parent, addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityViewPromoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // v_activity is checked first. So if both v_activity and v_close are missing, the message
    // names v_activity.
    missingId: {
      id = R.id.v_activity;
      Button vActivity = (Button) ViewBindings.findChildViewById(rootView, id);
      if (vActivity == null) {
        break missingId;
      }

      id = R.id.v_background;
      ImageView vBackground = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (vBackground == null) {
        break missingId;
      }

      id = R.id.v_close;
      TextView vClose = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (vClose == null) {
        break missingId;
      }

      id = R.id.v_icon;
      ImageView vIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (vIcon == null) {
        break missingId;
      }

      id = R.id.v_logo;
      ImageView vLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (vLogo == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout's root view is not a LinearLayout.
      return new ActivityViewPromoBinding((LinearLayout) rootView, vActivity, vBackground, vClose, vIcon, vLogo);
    }
    // Turns the int id held from the failed step into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
