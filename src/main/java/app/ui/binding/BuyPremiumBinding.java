/*
 * Binds the premium purchase layout. It holds the toolbar, the basic, premium and outer plan
 * containers, the free-trial text and the buy button. The inflate methods build the layout and
 * call bind. bind looks up the six views by id in a fixed order and returns a binding only when
 * all of them exist. Otherwise it throws a NullPointerException naming the first missing id. The
 * order matters for the message: if only the toolbar is missing, the other five are found first
 * and the error names the toolbar.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

/**
 * Holds the views of R.layout.buy_premium: the toolbar, the plan tiles of each level, the free-trial note and the buy button.
 */
public final class BuyPremiumBinding implements ViewBinding {
  /**
   * The inflated root, returned by getRoot as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout basicPlans;

  @NonNull
  public final Button buyButton;

  @NonNull
  public final TextView freeTrial;

  @NonNull
  public final LinearLayout plans;

  @NonNull
  public final LinearLayout premiumPlans;

  @NonNull
  public final Toolbar toolbar;

  private BuyPremiumBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout basicPlans, @NonNull Button buyButton, @NonNull TextView freeTrial, @NonNull LinearLayout plans, @NonNull LinearLayout premiumPlans, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.basicPlans = basicPlans;
    this.buyButton = buyButton;
    this.freeTrial = freeTrial;
    this.plans = plans;
    this.premiumPlans = premiumPlans;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BuyPremiumBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent: the new view is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BuyPremiumBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attach false keeps the returned view as the layout's root, which bind
    // expects. Attaching, if asked for, happens right after.
    View root = inflater.inflate(R.layout.buy_premium, parent, false);
    // attachToParent true requires a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BuyPremiumBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The lookups run in the same order as the fields. Each step stores its id first, so the
      // error below can report it.
      id = R.id.basic_plans;
      LinearLayout basicPlans = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (basicPlans == null) {
        break missingId;
      }

      id = R.id.buy_button;
      Button buyButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (buyButton == null) {
        break missingId;
      }

      id = R.id.free_trial;
      TextView freeTrial = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (freeTrial == null) {
        break missingId;
      }

      id = R.id.plans;
      LinearLayout plans = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (plans == null) {
        break missingId;
      }

      id = R.id.premium_plans;
      LinearLayout premiumPlans = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (premiumPlans == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Toolbar is the androidx appcompat widget. The cast fails with ClassCastException if the
      // view with this id is of another type.
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root cast requires the layout's top view to be a LinearLayout.
      return new BuyPremiumBinding((LinearLayout) rootView, basicPlans, buyButton, freeTrial, plans, premiumPlans, toolbar);
    }
    // Builds the error message from the resource name of the id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
