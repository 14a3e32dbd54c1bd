/*
 * Holds typed references to the seven child views of a card whose root is a LinearLayout, so
 * callers use fields instead of repeated id lookups. Instances come only from the static bind
 * method. bind resolves the child ids in a fixed order and stops at the first one it cannot find,
 * throwing an exception that names that id. getRoot returns the same root that was passed to bind.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

public final class CtaCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout buttons;

  @NonNull
  public final Button ctaPrimary;

  @NonNull
  public final Button ctaSecondary;

  @NonNull
  public final ImageView image;

  @NonNull
  public final ImageButton menu;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView when;

  private CtaCardBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout buttons,
      @NonNull Button ctaPrimary, @NonNull Button ctaSecondary, @NonNull ImageView image,
      @NonNull ImageButton menu, @NonNull TextView title, @NonNull TextView when) {
    this.rootView = rootView;
    this.buttons = buttons;
    this.ctaPrimary = ctaPrimary;
    this.ctaSecondary = ctaSecondary;
    this.image = image;
    this.menu = menu;
    this.title = title;
    this.when = when;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * If all seven children are found but rootView is not a LinearLayout, the cast at the end throws
   * ClassCastException instead of the missing-view error.
   */
  @NonNull
  public static CtaCardBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this labeled block past the return, so the code after the
    // block runs only when a child is missing, with id holding the id that was not found.
    missingId: {
      id = R.id.v_buttons;
      LinearLayout buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }

      id = R.id.v_cta_primary;
      Button ctaPrimary = ViewBindings.findChildViewById(rootView, id);
      if (ctaPrimary == null) {
        break missingId;
      }

      id = R.id.v_cta_secondary;
      Button ctaSecondary = ViewBindings.findChildViewById(rootView, id);
      if (ctaSecondary == null) {
        break missingId;
      }

      id = R.id.v_image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.v_menu;
      ImageButton menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }

      id = R.id.v_title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.v_when;
      TextView when = ViewBindings.findChildViewById(rootView, id);
      if (when == null) {
        break missingId;
      }

      return new CtaCardBinding((LinearLayout) rootView, buttons, ctaPrimary, ctaSecondary, image,
          menu, title, when);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
