/*
 * Gives typed access to the five views of the confirmation layout. The inflate methods build the
 * layout and hand its root to bind. bind looks up each view by id in a fixed order. It returns a
 * binding only when all five are found, and otherwise throws an error naming the first missing id.
 * The fields are final, so a binding stays tied to the views found when it was bound.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

/**
 * Holds the views of R.layout.activity_confirmation: the experience's background, logo and icon, and the e-mail and home buttons.
 */
public final class ActivityConfirmationBinding implements ViewBinding {
  /**
   * This is the layout's root. It is private and reached through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView vBackground;

  @NonNull
  public final Button vEmail;

  @NonNull
  public final Button vHome;

  @NonNull
  public final ImageView vIcon;

  @NonNull
  public final ImageView vLogo;

  private ActivityConfirmationBinding(@NonNull LinearLayout rootView, @NonNull ImageView vBackground, @NonNull Button vEmail, @NonNull Button vHome, @NonNull ImageView vIcon, @NonNull ImageView vLogo) {
    this.rootView = rootView;
    this.vBackground = vBackground;
    this.vEmail = vEmail;
    this.vHome = vHome;
    this.vIcon = vIcon;
    this.vLogo = vLogo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConfirmationBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument inflate with no parent, so the view is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConfirmationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates with attach set to false even when attaching. That way the call returns the
    // inflated root rather than the parent, which bind needs.
    View root = inflater.inflate(R.layout.activity_confirmation, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConfirmationBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.v_background;
      ImageView vBackground = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (vBackground == null) {
        break missingId;
      }

      id = R.id.v_email;
      Button vEmail = (Button) ViewBindings.findChildViewById(rootView, id);
      if (vEmail == null) {
        break missingId;
      }

      id = R.id.v_home;
      Button vHome = (Button) ViewBindings.findChildViewById(rootView, id);
      if (vHome == null) {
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

      // This line is reached only when all five lookups found a view. The cast throws
      // ClassCastException if the layout's root is not a LinearLayout.
      return new ActivityConfirmationBinding((LinearLayout) rootView, vBackground, vEmail, vHome, vIcon, vLogo);
    }
    // getResourceName gives the full resource name of the missing id, which makes the message easy
    // to trace to the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
