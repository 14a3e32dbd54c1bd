/*
 * Inflates fragment_troute_show_description and binds its description TextView and Toolbar under a
 * LinearLayout root. inflate delegates to bind, which fails with a NullPointerException naming the
 * first view it cannot find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

public final class TrouteDescriptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final Toolbar toolbar;

  private TrouteDescriptionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView descriptionText, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.descriptionText = descriptionText;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrouteDescriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the returned root is the layout's own root. When
    // attachToParent is true the root is added to parent here, so parent must then be non-null.
    View root = inflater.inflate(R.layout.fragment_troute_show_description, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrouteDescriptionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.description;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached once both views are found. The LinearLayout cast throws ClassCastException if a
      // root of another type is passed straight to bind.
      return new TrouteDescriptionBinding((LinearLayout) rootView, descriptionText, toolbar);
    }
    // For example, with description present and toolbar absent, id is R.id.toolbar and its
    // resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
