/*
 * Binds the RelativeLayout screen of activity_premium_upsell: trial and upgrade buttons, a footer
 * layout and a ListView of upsells. Both inflate overloads end in bind. bind checks the four ids
 * in order and throws, naming the first absent id, before it casts the root and builds the
 * binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

public final class PremiumUpsellBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button buttonTrial;

  @NonNull
  public final Button buttonUpgrade;

  @NonNull
  public final LinearLayout footer;

  @NonNull
  public final ListView upsells;

  private PremiumUpsellBinding(@NonNull RelativeLayout rootView, @NonNull Button buttonTrial,
      @NonNull Button buttonUpgrade, @NonNull LinearLayout footer, @NonNull ListView upsells) {
    this.rootView = rootView;
    this.buttonTrial = buttonTrial;
    this.buttonUpgrade = buttonUpgrade;
    this.footer = footer;
    this.upsells = upsells;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PremiumUpsellBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Leaving this block by break skips the return and reaches the error path with id still
    // holding the failed lookup.
    missingId: {
      id = R.id.button_trial;
      Button buttonTrial = ViewBindings.findChildViewById(rootView, id);
      if (buttonTrial == null) {
        break missingId;
      }

      id = R.id.button_upgrade;
      Button buttonUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (buttonUpgrade == null) {
        break missingId;
      }

      id = R.id.footer;
      LinearLayout footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.upsells;
      ListView upsells = ViewBindings.findChildViewById(rootView, id);
      if (upsells == null) {
        break missingId;
      }

      return new PremiumUpsellBinding((RelativeLayout) rootView, buttonTrial, buttonUpgrade, footer,
          upsells);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static PremiumUpsellBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater has nothing to build layout params from, so layout_ attributes
    // on the layout's root element are not applied; nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PremiumUpsellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here; attaching is done by addView
    // below, which throws a NullPointerException if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.activity_premium_upsell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
