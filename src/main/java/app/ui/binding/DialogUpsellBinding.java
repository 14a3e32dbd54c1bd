/*
 * Holds typed references to the views of the dialog_upsell layout: two Buttons, three TextViews
 * and a LottieAnimationView under a LinearLayout root. Both inflate overloads inflate the layout
 * and delegate to bind. bind resolves the six views by id in a fixed order and constructs the
 * binding only once all of them are found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;

import nl.snp.mobile.R;

public final class DialogUpsellBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button negativeButton;

  @NonNull
  public final Button positiveButton;

  @NonNull
  public final TextView headerText;

  @NonNull
  public final LottieAnimationView lottieView;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  private DialogUpsellBinding(@NonNull LinearLayout rootView, @NonNull Button negativeButton,
      @NonNull Button positiveButton, @NonNull TextView headerText,
      @NonNull LottieAnimationView lottieView, @NonNull TextView subtitleText,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.negativeButton = negativeButton;
    this.positiveButton = positiveButton;
    this.headerText = headerText;
    this.lottieView = lottieView;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut that inflates with no parent and no attaching. The root gets no layout parameters
   * from a parent and stays detached until the caller adds it somewhere.
   */
  @NonNull
  public static DialogUpsellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpsellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. When attachToParent is true the root is added afterwards,
    // and that step throws if parent is null.
    View root = inflater.inflate(R.layout.dialog_upsell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpsellBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup overwrites id before searching, so a break always carries the id of the first
    // missing view, and the later lookups are skipped.
    missingId: {
      id = R.id.button_negative;
      Button negativeButton = ViewBindings.findChildViewById(rootView, id);
      if (negativeButton == null) {
        break missingId;
      }

      id = R.id.button_positive;
      Button positiveButton = ViewBindings.findChildViewById(rootView, id);
      if (positiveButton == null) {
        break missingId;
      }

      id = R.id.header;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      id = R.id.lottie;
      LottieAnimationView lottieView = ViewBindings.findChildViewById(rootView, id);
      if (lottieView == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after every lookup has succeeded. It throws
      // ClassCastException if bind was given a root of another type.
      return new DialogUpsellBinding((LinearLayout) rootView, negativeButton, positiveButton,
          headerText, lottieView, subtitleText, titleText);
    }
    // getResourceName returns the full package:type/entry name, so the message identifies the
    // exact view. For example, an absent header view reports the name of R.id.header.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
