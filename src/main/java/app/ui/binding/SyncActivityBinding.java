/*
 * Binds the activity_sync_activity layout: a FrameLayout root with eight required children, namely
 * three ImageViews, two Buttons and three TextViews. The one-argument inflate forwards to the
 * three-argument form with no parent. That form builds the tree detached, optionally attaches it,
 * and passes the root to bind. bind looks up every child by ID, stops at the first missing one
 * with an exception, and otherwise fills the final fields through the private constructor.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

public final class SyncActivityBinding implements ViewBinding {
  /**
   * getRoot exposes this root typed as FrameLayout, matching the cast in bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView vBackground;

  @NonNull
  public final ImageView vIcon;

  @NonNull
  public final Button vLogIn;

  @NonNull
  public final ImageView vLogo;

  @NonNull
  public final TextView vReturn;

  @NonNull
  public final Button vSignUp;

  @NonNull
  public final TextView vStatus;

  @NonNull
  public final TextView vTitle;

  /**
   * The parameter order matches the lookup order in bind. The two Buttons and three TextViews each
   * share a type, so argument order is not checked by the compiler.
   */
  private SyncActivityBinding(@NonNull FrameLayout rootView, @NonNull ImageView vBackground,
      @NonNull ImageView vIcon, @NonNull Button vLogIn, @NonNull ImageView vLogo,
      @NonNull TextView vReturn, @NonNull Button vSignUp, @NonNull TextView vStatus,
      @NonNull TextView vTitle) {
    this.rootView = rootView;
    this.vBackground = vBackground;
    this.vIcon = vIcon;
    this.vLogIn = vLogIn;
    this.vLogo = vLogo;
    this.vReturn = vReturn;
    this.vSignUp = vSignUp;
    this.vStatus = vStatus;
    this.vTitle = vTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SyncActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the addView branch is skipped. The root's own layout_
    // attributes are then not turned into layout params, since LayoutInflater has no parent to
    // build them from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SyncActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation returns the layout root itself, which is what bind expects.
    View root = inflater.inflate(R.layout.activity_sync_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SyncActivityBinding bind(@NonNull View rootView) {
    // Tracks the ID being searched, so the code after a break knows which view was missing.
    int id;
    missingId: {
      // Lookups go in field order, starting here. If v_background and v_title are both missing,
      // only v_background is reported.
      id = R.id.v_background;
      ImageView vBackground = ViewBindings.findChildViewById(rootView, id);
      if (vBackground == null) {
        break missingId;
      }

      id = R.id.v_icon;
      ImageView vIcon = ViewBindings.findChildViewById(rootView, id);
      if (vIcon == null) {
        break missingId;
      }

      id = R.id.v_log_in;
      Button vLogIn = ViewBindings.findChildViewById(rootView, id);
      if (vLogIn == null) {
        break missingId;
      }

      id = R.id.v_logo;
      ImageView vLogo = ViewBindings.findChildViewById(rootView, id);
      if (vLogo == null) {
        break missingId;
      }

      id = R.id.v_return;
      TextView vReturn = ViewBindings.findChildViewById(rootView, id);
      if (vReturn == null) {
        break missingId;
      }

      id = R.id.v_sign_up;
      Button vSignUp = ViewBindings.findChildViewById(rootView, id);
      if (vSignUp == null) {
        break missingId;
      }

      id = R.id.v_status;
      TextView vStatus = ViewBindings.findChildViewById(rootView, id);
      if (vStatus == null) {
        break missingId;
      }

      id = R.id.v_title;
      TextView vTitle = ViewBindings.findChildViewById(rootView, id);
      if (vTitle == null) {
        break missingId;
      }

      // The root cast runs after all eight lookups succeed, so a missing child is reported ahead
      // of a wrong root type.
      return new SyncActivityBinding((FrameLayout) rootView, vBackground, vIcon, vLogIn, vLogo,
          vReturn, vSignUp, vStatus, vTitle);
    }
    // getResourceName yields the package:type/entry form of the ID for the message below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
